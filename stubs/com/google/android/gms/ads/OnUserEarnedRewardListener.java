package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Stand-in for the Google Mobile Ads SDK's OnUserEarnedRewardListener (not served by any reachable
 * registry). The stand-in never grants a reward.
 */
public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}

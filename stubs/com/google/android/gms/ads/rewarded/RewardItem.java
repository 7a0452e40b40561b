package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for the Google Mobile Ads SDK's RewardItem (not served by any reachable registry). No
 * reward is ever granted and nothing reads one, so it has no members.
 */
public interface RewardItem {
}

package com.quararo.gif.stickers;

import androidx.annotation.Keep;

import java.util.List;

/**
 * A WhatsApp sticker pack as StickerContentProvider serves it. It is saved with Paper under
 * "sticker_packs". The static identifier holds the id of the pack built last (the add intent
 * reads it); the saved copy keeps its own id in packId, since static fields are not saved.
 */
@Keep
public class StickerPack {
    /**
     * Every constructor call overwrites this, so it holds the id of whichever pack was built most
     * recently, not necessarily the pack being sent.
     */
    public static String identifier;

    public String packId;
    public String name;
    public String publisher;
    public String trayImageFile;
    public String publisherEmail;
    public String publisherWebsite;
    public String privacyPolicyWebsite;
    public String licenseAgreementWebsite;
    /** "1" for an animated pack, "0" otherwise. */
    public String animatedStickerPack;
    public String androidPlayStoreLink;
    public List<Sticker> stickers;

    public StickerPack(String identifier, String name, String publisher, String trayImageFile, String publisherEmail,
                       String publisherWebsite, String privacyPolicyWebsite, String licenseAgreementWebsite, String animatedStickerPack) {
        StickerPack.identifier = identifier;
        // The same id is copied into an instance field so this pack keeps it after another pack
        // has been built.
        this.packId = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
        this.animatedStickerPack = animatedStickerPack;
    }

    public void setAndroidPlayStoreLink(String androidPlayStoreLink) {
        this.androidPlayStoreLink = androidPlayStoreLink;
    }

    public void setStickers(List<Sticker> stickers) {
        // The list reference is stored as given, so later changes to that list show up in this
        // pack.
        this.stickers = stickers;
    }
}

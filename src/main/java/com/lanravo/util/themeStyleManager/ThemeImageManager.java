package com.lanravo.util.themeStyleManager;

import com.lanravo.react.modules.ReactStyleManagerModule;

/**
 * Maps fixed theme keys to image URLs held by ReactStyleManagerModule. Each getter returns
 * whatever that module gives for its key, including when nothing has been set.
 */
class ThemeImageManager {
    /**
     * The key strings must match the keys the React style module stores images under; renaming one
     * breaks that lookup without any error here.
     */
    private static final String BACKGROUND_IMAGE = "backgroundImage";
    private static final String PRIZE_VIEW_Z_IMAGE = "prizeViewZImage";
    private static final String PRIZE_VIEW_CASH_IMAGE = "prizeViewCashImage";
    private static final String PRIZE_VIEW_LIVE_EVENT_IMAGE = "prizeViewLiveEventImage";
    private static final String BRACKET_PRIZE_VIEW_Z_IMAGE = "bracketPrizeViewZImage";
    private static final String BRACKET_PRIZE_VIEW_CASH_IMAGE = "bracketPrizeViewCashImage";
    private static final String BRACKET_PRIZE_VIEW_LIVE_EVENT_IMAGE = "bracketPrizeViewLiveEventImage";

    /**
     * Retrieves the background image url if it has been set.
     *
     * @return imageUrl
     */
    static String getBackgroundImage() {
        return ReactStyleManagerModule.getImageUrlByKey(BACKGROUND_IMAGE);
    }

    /**
     * Retrieves the prize view image url if it has been set.
     *
     * @return imageUrl
     */
    static String getPrizeViewZImage() {
        return ReactStyleManagerModule.getImageUrlByKey(PRIZE_VIEW_Z_IMAGE);
    }

    /**
     * Retrieves the prize view image url if it has been set.
     *
     * @return imageUrl
     */
    static String getPrizeViewCashImage() {
        return ReactStyleManagerModule.getImageUrlByKey(PRIZE_VIEW_CASH_IMAGE);
    }

    /**
     * Retrieves the prize view image url if it has been set.
     *
     * @return imageUrl
     */
    static String getPrizeViewLiveEventImage() {
        return ReactStyleManagerModule.getImageUrlByKey(PRIZE_VIEW_LIVE_EVENT_IMAGE);
    }

    /**
     * Retrieves the bracket prize view image url if it has been set.
     *
     * @return imageUrl
     */
    static String getBracketPrizeViewZImage() {
        return ReactStyleManagerModule.getImageUrlByKey(BRACKET_PRIZE_VIEW_Z_IMAGE);
    }

    /**
     * Retrieves the bracket prize view image url if it has been set.
     *
     * @return imageUrl
     */
    static String getBracketPrizeViewCashImage() {
        return ReactStyleManagerModule.getImageUrlByKey(BRACKET_PRIZE_VIEW_CASH_IMAGE);
    }

    /**
     * Retrieves the bracket prize view image url if it has been set.
     *
     * @return imageUrl
     */
    static String getBracketPrizeViewLiveEventImage() {
        return ReactStyleManagerModule.getImageUrlByKey(BRACKET_PRIZE_VIEW_LIVE_EVENT_IMAGE);
    }
}

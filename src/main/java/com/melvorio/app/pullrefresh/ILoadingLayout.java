package com.melvorio.app.pullrefresh;

/**
 * Contract for a pull-to-refresh header or footer view, which is driven through the State values
 * below.
 */
public interface ILoadingLayout {

    public static enum State {

		/**
		 * NONE has no documented meaning. Being first, its ordinal is 0.
		 */
		NONE,

        /**
         * When the UI is in a state which means that user is not interacting
         * with the Pull-to-Refresh function.
         */
        RESET,

        /**
         * When the UI is in a state which means that the user has began to pull
         * to refresh.
         */
        PULL_TO_REFRESH,

        /**
         * When the UI is in a state which means that the use is prepare to
         * refresh
         */
        RELEASE_TO_REFRESH,

        /**
         * When the UI is currently refreshing, caused by user's action.
         */
        REFRESHING,

        /**
         * Deprecated. Callers should set one of the other states instead.
         */
        @Deprecated
        LOADING,

        /**
         * When the UI is currently refreshing, caused by user's no more data.
         */
        NO_MORE_DATA

    }

    public abstract void onPull(float scale);

    public abstract int getContentSize();

    public abstract void setState(final State state);

    public abstract State getState();

}

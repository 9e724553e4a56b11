/*
 * Stand-in for the TelviNex SDK (com.telvinex.AppBehavior.AppBehaviorManagerImpl): the behaviour
 * configuration holds one item for every option. The stand-in raises no behaviour events of its
 * own; it only keeps the player's delegate.
 */
package com.telvinex.AppBehavior;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AppBehaviorManagerImpl implements AppBehaviorManager {

    public enum OPTION_ID {
        OPTION_AD_CALL_URL(101), OPTION_ANALYTICSADDINFO_ID(102), OPTION_SETANALYTICSAGENTCUID_ID(103);

        private final int value;

        OPTION_ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Context context;
    private final Map<Integer, BaseItemImpl> options = new HashMap<>();
    private AppBehaviorManagerDelegate delegate;

    public AppBehaviorManagerImpl(Context context) {
        this.context = context;
    }

    @Override
    public void setPlayerDelegate(AppBehaviorManagerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void loadCfgFile() {
        options.clear();
        for (OPTION_ID option : OPTION_ID.values()) {
            options.put(option.getValue(), new BaseItemImpl(option.getValue()));
        }
    }

    @Override
    public BaseItemImpl getOptionItemByID(int id) {
        return options.get(id);
    }
}

/*
 * Stand-in for the TelviNex SDK's ad manager (com.telvinex.OSMPAdMgr.VOOSMPTrackingAdaptorBase): the
 * base of a tracking adaptor. The ad manager describes the stream to it (live or not, the periods
 * of ads and content in play order, the playing time on that timeline, the app's tracking
 * parameters) and calls the adaptor's tracking methods by name through track(...), for example
 * track("setAdobeHBTrackingData", parcel) or track("trackPlay"). The adaptor reads the current
 * period under the ad manager's lock. Times are in milliseconds; positions and indexes count from 1.
 */
package com.telvinex.OSMPAdMgr;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public abstract class VOOSMPTrackingAdaptorBase {

    private static final class Period {
        final boolean ad;
        final String id;
        final String title;
        final long duration;

        Period(boolean ad, String id, String title, long duration) {
            this.ad = ad;
            this.id = id;
            this.title = title;
            this.duration = duration;
        }
    }

    private final ReentrantLock adsLock = new ReentrantLock();
    private final List<Period> periods = new ArrayList<>();
    private HashMap params = new HashMap();
    private boolean live;
    private long playingTime;

    public abstract VOOSMPAdType.VO_OSMP_AD_RETURN_CODE execSDKAction(String action);

    public VOOSMPAdType.VO_OSMP_AD_RETURN_CODE track(String method, Object... args) {
        for (Method m : getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    m.invoke(this, args);
                    return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
                } catch (IllegalAccessException | InvocationTargetException e) {
                    Log.w("VOOSMPTrackingAdaptor", method + " failed", e);
                    return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNKNOWN;
                }
            }
        }
        return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNKNOWN;
    }

    public void setParams(HashMap params) {
        this.params = params;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public void addPeriod(boolean ad, String id, String title, long duration) {
        periods.add(new Period(ad, id, title, duration));
    }

    public void setPlayingTime(long playingTime) {
        this.playingTime = playingTime;
    }

    protected HashMap getParams() {
        return params;
    }

    protected boolean isLive() {
        return live;
    }

    protected void lockAdsMgr() {
        adsLock.lock();
    }

    protected void unlockAdsMgr() {
        adsLock.unlock();
    }

    private int currentIndex() {
        long start = 0;
        for (int i = 0; i < periods.size(); i++) {
            start += periods.get(i).duration;
            if (playingTime < start) {
                return i;
            }
        }
        return periods.size() - 1;
    }

    private long startOf(int index, boolean content) {
        long start = 0;
        for (int i = 0; i < index; i++) {
            if (!content || !periods.get(i).ad) {
                start += periods.get(i).duration;
            }
        }
        return start;
    }

    private Period current() {
        int i = currentIndex();
        return i < 0 ? null : periods.get(i);
    }

    protected boolean currPeriodIsAd() {
        Period p = current();
        return p != null && p.ad;
    }

    protected String getCurrAdID() {
        return currPeriodIsAd() ? current().id : "";
    }

    protected String getCurrAdTitle() {
        return currPeriodIsAd() ? current().title : "";
    }

    protected long getCurrAdDuration() {
        return currPeriodIsAd() ? current().duration : 0;
    }

    protected long getCurrAdPosInPod() {
        long pos = 0;
        for (int i = currentIndex(); i >= 0 && periods.get(i).ad; i--) {
            pos++;
        }
        return pos;
    }

    protected long getCurrAdBreakIdx() {
        long breaks = 0;
        for (int i = 0; i <= currentIndex(); i++) {
            if (periods.get(i).ad && (i == 0 || !periods.get(i - 1).ad)) {
                breaks++;
            }
        }
        return breaks;
    }

    protected long getCurrPartNumber() {
        long parts = 0;
        for (int i = 0; i <= currentIndex(); i++) {
            if (!periods.get(i).ad) {
                parts++;
            }
        }
        return parts;
    }

    protected long getContentDuration() {
        return startOf(periods.size(), true);
    }

    protected long getCurrContentPeriodDuration() {
        return currPeriodIsAd() || current() == null ? 0 : current().duration;
    }

    protected long getCurrContentPeriodStartPos() {
        return startOf(Math.max(currentIndex(), 0), true);
    }

    protected long getCurrAdOrContentPos() {
        return playingTime - startOf(Math.max(currentIndex(), 0), false);
    }

    protected long getCurrContentPos() {
        return getCurrContentPeriodStartPos() + (currPeriodIsAd() ? 0 : getCurrAdOrContentPos());
    }
}

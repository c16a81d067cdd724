package com.ixbeza.birthdayCalendar.Free;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

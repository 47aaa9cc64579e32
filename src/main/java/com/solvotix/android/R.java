package com.solvotix.android;

public final class R{
    private R(){}
    public static final class drawable{public static int ic_solvotix = 2130771968;private drawable(){}}
    public static final class style{public static int AppTheme = 2130837504;private style(){}}
}

/*
 * Builds test payment codes: twenty comma-separated strings, each "338" plus six random digits
 * plus "992" plus six more.
 */
package com.brivivan.comm;

public class TestData {

    public static final int MAXCOUNT = 20;

    public static String payCodes(){
        StringBuffer sb = new StringBuffer();
        for(int i = 0;i< MAXCOUNT ; i++){
            sb.append("338"+getLongRandom() + "992" + getLongRandom());
            if(i!=MAXCOUNT-1){
                sb.append(",");
            }
        }
        return sb.toString();
    }

    public static long getLongRandom(){
        // Maps [0,1) to [1,10), then to [100000,1000000); truncation gives six digits, e.g. 0.5 →
        // 550000.
        return  (long) ((Math.random()*9+1)*100000);

    }
}

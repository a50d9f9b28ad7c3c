/*
 * Every method is native, so all behaviour lives in an external library and this class holds no
 * Java state of its own. The Config methods take the network, terminal, device and card settings,
 * and NetTrans takes a URL, a post body, an ssl flag and two ints. Most numbered steps come as a
 * pair: a U method that takes the step's inputs and a D method that takes one string named
 * strJson. Both halves of a pair return a String. The CpuCmd methods take card command fields as
 * strings, with lengths and key ids passed as separate ints.
 */
package com.brivivan.mobilepay;

public class Npons {
    
    //测试功能用
    public native int add(int a, int b);
    
    //设置网络信息 
    public native void ConfigFrontNet(String frontIP, char ssl, int frontPort, int timeout);
    //设置终端信息
    public native void ConfigTranData(String merchant, String team, String terminal, String trace);
    //设置设备信息
    public native void ConfigDeviceData( String DevInfoData);
    //设置卡数据
    public native void ConfigCardData(String commCardSeq, String commCardNo, String commCardName, 
    										String commCardType, String expirationData,int cardStatus,String cardActivate);
    //与API进行通讯，
    public native String NetTrans(String urlStr, String postStr, char ssl, int time, int poster);
    //设置为测试模式
    public native void TestMode();
    
    //1, 获取设备信息
    public native String GetDevInfoU();

    /**
     * Every D method in this class has this same shape, a single strJson string in and a string
     * out, and each sits directly after the U method of its step.
     */
    public native String GetDevInfoD(String strJson);
    
    //2, 终端合法性校验
    public native String TranValidate1U();
    
    public native String TranValidate1D(String strJson);

    /**
     * Step 2 has two U/D pairs, and neither U half takes any Java argument; step 3 below repeats
     * the same two-pair layout.
     */
    public native String TranValidate2U();

    public native String TranValidate2D(String strJson);
       
     //3, 设备合法性校验
    public native String DevAuth1U();
    
    public native String DevAuth1D(String strJson);
    
    public native String DevAuth2U();
    
    public native String DevAuth2D(String strJson);

    //4, 扣费交易
    public native String TranKoukuanU(String idData, int costType, int KuType, String strCost);
    
    public native String TranKoukuanD(String strJson);

    //5, 扣费交易2
    public native String TranKoukuanTacU(int Authority, String CardID, String strCost, String strJson);
    
    public native String TranKoukuanTacD(String strJson);

    //6, 消费交易 (押字)
    public native String TranYiziU(int Authority, String CardID, String strCost, String strJson, String traCode, String strDate);
    
    public native String TranYiziD(String strJson);

    //7, 圈存交易
    public native String TranQuancunU(int Authority, String strCost, String strJson);
    
    public native String TranQuancunD(String strJson);

    //8, M1卡读卡
    public native String M1CardReadCardU();
    
    public native String M1CardReadCardD(String strJson);

    //9, M1卡余额查询
    public native String M1CardGetBalanceU(String strSeq, String strJson);
    
    public native String M1CardGetBalanceD(String strJson);

    //10, M1卡消费
    public native String M1CardConsumeU(String strJson);
    
    public native String M1CardConsumeD(String strJson);

    //11, M1卡秘钥获取
    public native String TranGetM1CardKeyU(String idData, String costType, String strJson); 
    
    public native String TranGetM1CardKeyD(String strJson);

    //12, 账号余额查询
    public native String TranGetAccountBalanceU(String idData, int costType);
    
    public native String TranGetAccountBalanceD(String strJson);

    //13, M1卡扣费
    public native String TranM1DeductU(String strJson, String traCode, String errStr, int Authority, int costType);
    
    public native String TranM1DeductD(String strJson);

    //14, M1扣费交易2
    public native String TranM1DeductTacU(String strSeq, String strCost, String traCode, int Authority, String CardID, String strJson, String ClientFMS, String ClientMsg, String strDate);
    
    public native String TranM1DeductTacD(String strJson);

    //15, 卡激活
    public native String CardActivateU(int pflag);
    
    public native String CardActivateD(String strJson);

    //16, CPU卡上传信息
    public native String CpuCardInterchangeU(String cardCommInfo);
    
    public native String CpuCardInterchangeD(String strJson);

    //17, CPU选择文件
    public native String CpuCmdSelect(String DDWORD);
    
    public native String CpuCmdGetBalance();

    /**
     * DataLen is a separate int next to DDWORD, and nothing on the Java side ties it to the length
     * of any string argument.
     */
    public native String CpuCmdReadBinary(String DDWORD, int DataLen);

    /**
     * The same DataLen-beside-string layout holds for updateData here, in the protected variant
     * below, and in the VerifyPin, Authenticate and Initialize commands.
     */
    public native String CpuCmdUpdateBinary(String DDWORD, int DataLen, String updateData, int Par);

    public native String CpuCmdUpdateBinaryWithProtection(String DDWORD,int DataLen, String updateData, int Par);

    public native String CpuCmdCreditForLoad(String addNum, String trage, String randNum);

    public native String CpuCmdDebitForPurchase(String costNum, String trage, String Date, String randNum);

    public native String CpuCmdVerifyPin(int DataLen, String updateData);

    public native String CpuCmdGetChallenge(int getFlag);

    public native String CpuCmdExternalAuthenticate(int DataLen,String updateData);

    public native String CpuCmdInitializeForLoad(int KeyId,int DataLen,String updateData);

    public native String CpuCmdInitializeForPurchase(int KeyId,int DataLen,String updateData);

    public native String CpuCmdGetTransactionProve(int DataLen,String updateData);

    /**
     * This method takes a single string named resDate and returns a string, like the D methods,
     * but it has no U counterpart.
     */
    public native String CpuResData(String resDate);
}

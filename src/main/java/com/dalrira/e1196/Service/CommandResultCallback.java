package com.dalrira.e1196.Service;

/**
 * Ble命令执行回调函数定义
 */
public interface  CommandResultCallback {
    /**
     * @param iCommand 该方法执行对应的命令
     * @param resultData 该方法执行的结果
     */
    void onResult(int iCommand, byte[] resultData);  
}

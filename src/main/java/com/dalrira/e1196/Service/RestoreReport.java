/*
 * Plain value object for restore progress and completion. The constructor copies its four
 * arguments into public mutable fields, and type selects between the progress and finished
 * constants.
 */
package com.dalrira.e1196.Service;

/**
 * 该类用于报告App层数据恢复进度或结束通知
 */
public class RestoreReport {
    // 进度报告
    public static final int TYPE_PROGRESS = 0x00;
    // 完成通知
    public static final int TYPE_FINISHED = 0x01;

    /*
     * 报告类型，取值：
     *     TYPE_PROGRESS - 进度回报（参数status无意义）
     *     TYPE_FINISHED - 完成回报
     */
    public int type = TYPE_PROGRESS;

    // 已处理的包数量
    public int sendNumber = 0;

    // 总包数量
    public int total = 0;

    // 处理的结果，仅当完成的时候才有用
    public int status = 0;

    public RestoreReport(int reportType, int iSendNumber,
                         int iTotal, int iStatus) {
        type = reportType;
        sendNumber = iSendNumber;
        total = iTotal;
        status = iStatus;
    }
}

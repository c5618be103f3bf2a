/*
 * Callbacks the update flow uses to send bytes, ask for the next command, disconnect and report
 * progress.
 */
package com.dallevan.decom.FPD;

import java.util.List;

public  interface OTAObserver {
    void sendBytes(byte[] bs);

    void issueCommand();
    void disconnectTool();
    void updateProgress(int updateCmdSent, int totalPackages);

    void generateCSV(List<String[]> data, String fileName);
}

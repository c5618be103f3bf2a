/*
 * Callbacks OTACommands uses to request the next send, report progress and disconnect.
 */
package com.dallevan.decom.fp.FPD;

import java.util.List;

public interface OTAObserver {
    void issueCommand();

    void updateProgress(int progress, int total);

    void disconnectTool();

    void sendBytes(byte[] b);

    void generateCSV(List<String[]> data, String path);
}

package com.minerex.uaedubaivpn.ui.home;

/**
 * Implemented by the activity that hosts ProfileSettings, to show the connection mode.
 */
public interface DataCommunication {

    /**
     * Also makes the label visible.
     */
    void setMode(String mode);

    void setModeVisible(boolean visible);
}

/*
 * Lists the actions a host exposes to its screens: choosing the server, login and logout, naming,
 * stopping a session, sharing toggles, refreshing view-only state and sessions, and requesting
 * permissions. Implementations decide how each action is carried out.
 */
package me.getscreen.agent;

public interface GetscreenUI {
    String getServer();
    boolean isCustomServer();
    void changeServer(String server);
    int getAddonVersion();
    void login(String login);
    void logout();
    boolean shareLink(int mode);
    void setName(String name);
    String getName();
    void exit();
    void stopSession();
    void setOneTime(boolean oneTime);
    void setConfirmation(boolean confirmation);
    void setOnlyView(boolean onlyView);
    void setFileDownload(boolean fileDownload);
    void refreshOnlyView();
    void updateSessions();
    void requestPermissionCapture();
    void requestPermissionInput();
    void requestPermissionStorage();
    void requestPermissionSAW();
}

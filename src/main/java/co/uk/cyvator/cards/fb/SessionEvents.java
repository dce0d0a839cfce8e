/*
 * Keeps two static listener lists for the whole process and fans login and logout events out to
 * them. Code registers an AuthListener or LogoutListener once, and whoever drives the login calls
 * onLoginSuccess or onLoginError, or onLogoutBegin and later onLogoutFinish. Each event calls the
 * listeners synchronously, in the order they were added, on the calling thread.
 */
package co.uk.cyvator.cards.fb;

import java.util.LinkedList;

/**
 * Tells the registered listeners when a Facebook login succeeds or fails and when a logout begins
 * and ends.
 */
public class SessionEvents
{

    /**
     * Static, so a registration lasts as long as the process; adding the same listener twice makes
     * it hear every event twice.
     */
    private static LinkedList<AuthListener> _authListeners = new LinkedList<AuthListener>();
    private static LinkedList<LogoutListener> _logoutListeners = new LinkedList<LogoutListener>();

    public static void addAuthListener(AuthListener listener)
    {
        _authListeners.add(listener);
    }

    public static void addLogoutListener(LogoutListener listener)
    {
        _logoutListeners.add(listener);
    }

    public static void onLoginSuccess()
    {
        for (AuthListener listener : _authListeners)
        {
            listener.onAuthSucceed();
        }
    }

    public static void onLoginError(String error)
    {
        for (AuthListener listener : _authListeners)
        {
            listener.onAuthFail(error);
        }
    }

    public static void onLogoutBegin()
    {
        for (LogoutListener listener : _logoutListeners)
        {
            listener.onLogoutBegin();
        }
    }

    public static void onLogoutFinish()
    {
        for (LogoutListener listener : _logoutListeners)
        {
            listener.onLogoutFinish();
        }
    }

    public static interface AuthListener
    {
        public void onAuthSucceed();

        public void onAuthFail(String error);
    }

    public static interface LogoutListener
    {
        public void onLogoutBegin();

        public void onLogoutFinish();
    }
}

/*
 * Pairs an alert window with an integer status; the constructor only stores both.
 */
package danger.system;

import danger.ui.AlertWindow;

class NoServiceErrorAlert
{
    public NoServiceErrorAlert(AlertWindow alert, int status)
    {
        m_alert = alert;
        m_status = status;
    }
    
    AlertWindow m_alert;
    int m_status;
}

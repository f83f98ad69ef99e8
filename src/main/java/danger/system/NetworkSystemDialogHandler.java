package danger.system;

import danger.SystemStrings;
import danger.app.Event;
import danger.app.Listener;
import danger.app.Timer;
import danger.internal.Date;
import danger.ui.AlertWindow;

public class NetworkSystemDialogHandler extends Listener implements SystemStrings
{
    static final int EVENT_MORE_DETAILS = -4000;
    
    SystemDialogFromNetwork m_dialogInfo;
    AlertWindow m_alert;
    Timer m_timer;
    
    public void show()
    {
        int expiration_time = m_dialogInfo.getExpirationTime();
        String short_text = m_dialogInfo.getTitle();
        String long_text = m_dialogInfo.getText();
        
        if (expiration_time != 0) {
            Date	    current_date = new Date();
            int currentTime = current_date.getDangerTimeGMT();
            
            if (currentTime >= expiration_time)
                return;		    // it expired already
            
            int MS_PER_SEC = 1000;
            
            // Set up a timer that fires when the dialog expires
            m_timer = new Timer((expiration_time - currentTime) * MS_PER_SEC,
                                false, this);
            m_timer.start();
        }

        m_alert = new AlertWindow(short_text, long_text, false, 1);
        m_alert.setListener(this);
        m_alert.addFrameButton(0, null, 4,
                                0, 0, null, '\u0002');
        if (m_dialogInfo.hasMoreDetails()) {
            m_alert.addFrameButton(1, Strings.get(-9280),
                                0, EVENT_MORE_DETAILS, 0, null,
                                '\u0000');
        }
        m_alert.show();
    }
    
    public boolean receiveEvent(Event event)
    {
        switch (event.type) {
        case EVENT_MORE_DETAILS:
            m_alert.hide();
            showDetailsDialog();
            return true;
            
        case Event.EVENT_TIMER:
            m_alert.hide();
            return true;
            
        default:
            return super.receiveEvent(event);
        }
    }
    
    public void showDetailsDialog()
    {
        String details = m_dialogInfo.getDetailsText();
        String title = m_dialogInfo.getDetailsTitle();
        
        m_alert = new AlertWindow(title, details, false, 1);
        m_alert.addFrameButton(0, null, 4,
                        /*id*/ 0, 0, null, '\u0002');
        m_alert.show();
    }

    NetworkSystemDialogHandler(SystemDialogFromNetwork dialog_info)
    {
        m_dialogInfo = dialog_info;
    }
}

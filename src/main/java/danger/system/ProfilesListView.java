/*
 * Draws the list of sound profiles for a SoundControlsWindow, taking every icon from that parent.
 * Each row shows a dot for the current profile, the name, a volume icon and a buzz or flash icon.
 */
package danger.system;

import danger.audio.Profile;
import danger.audio.ProfileGallery;
import danger.ui.Bitmap;
import danger.ui.Font;
import danger.ui.ListView;
import danger.ui.MenuItem;
import danger.ui.Pen;
import danger.ui.Rect;

class ProfilesListView extends ListView {

    SoundControlsWindow mParent;

    public void drawListItem(Pen pen, MenuItem entry, Rect r, boolean selected) {
        pen.setColor(mStyle.getLabelColor(isEnabled(), selected));
        Profile rec = (Profile)entry.getEvent().argument;
        int x = r.left;
        // Only the row whose profile matches ProfileGallery's current one gets the dot.
        if (rec.compareTo(ProfileGallery.getCurrent())) {
            pen.drawBitmap(x, r.top + 4, mParent.mIconDot, selected);
        }
        x += 7;
        pen.drawText(x, r.top + mFont.getAscent(), rec.getName());

        x = r.right - r.left - 50;

        // With 4 speaker icons and a maximum volume of 7, v=7 gives 28/8=3, the last icon, and v=1
        // gives 4/8=0. The index stays below the array length while v is at most the maximum.
        int v = Math.max(rec.getForegroundVolume(), Math.max(rec.getBackgroundVolume(), rec.getSystemVolume()));
        // loudest volume picks the speaker icon, silence shows the mute icon
        Bitmap b = (v == 0 ? mParent.mIconMute
                    : mParent.mSpeakerIcons[(mParent.mSpeakerIcons.length * v) /
                                            (rec.getMaxVolume() + 1)]);
        pen.drawBitmap(x, r.top + 1, b, selected);

        x += 30;

        // Buzz wins over flash, so a profile that allows both shows only the buzz icon.
        if (rec.allowBuzz()) {
            pen.drawBitmap(x, r.top, mParent.mIconBuzz, selected);
        } else if (rec.allowFlash()) {
            pen.drawBitmap(x, r.top, mParent.mIconFlash, selected);
        }
    }

    ProfilesListView(SoundControlsWindow parent) {
        mParent = parent;
        Font f = Font.findBoldSystemFont();
        setFont(f);
        // Row height is the bold font's ascent plus descent plus 2 pixels of spacing.
        setLineHeight(f.getAscent() + f.getDescent() + 2);
    }

}

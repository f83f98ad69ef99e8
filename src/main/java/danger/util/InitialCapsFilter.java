/*
 * Upper-cases a lowercase character typed at the start of a word when ShortcutRules has
 * auto-capitalization on, plays a sound, then hands the character to the next filter in the chain,
 * if any.
 */
package danger.util;

import danger.audio.Meta;

class InitialCapsFilter extends TextInputFilter {
    /**
     * -1 matches no insertion point, so the first word-start character is always eligible.
     */
    private final void initialize() {
        mLastCapPoint = -1;
        mLastCapChar = 0;
    }
    
    public char processChar(char chr) {
        ShortcutRules rules = ShortcutRules.getInstance();
        
        if (rules.getAutoCapitalization() && Character.isLowerCase(chr)) {
            int point = mText.getPoint();
            
            // if we are at the beginning of the current word
            if ((point == 0 || Character.isWhitespace(mText.charAt(point - 1)))
                // and we haven't just capped this same word
                && (chr != mLastCapChar || point != mLastCapPoint)) {
                
                // Remembering the char and point lets a repeat pass unchanged: after 'a' at point
                // 5 became 'A', retyping 'a' at point 5 stays lowercase.
                mLastCapChar = chr;
                mLastCapPoint = point;
                chr = Character.toUpperCase(chr);
                
                //make sound                
                Meta.play(1879048235);
            }
        }
        
        return (mNext == null ? chr : mNext.processChar(chr));
    }
    
    private int mLastCapPoint;
    private char mLastCapChar;
    
    InitialCapsFilter() {
        initialize();
    }
}

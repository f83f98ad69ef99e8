/*
 * Holds one line of chat text with its type code and first-line and first-missed flags; mPrev and
 * mNext let it serve as a node in a doubly linked list.
 */
package danger.ui;

class ChatLine 
{
    static final int TYPE_INPUT = 0;
    static final int TYPE_OUTPUT = 1;
    static final int TYPE_OUTPUT_PENDING = 2;
    
    ChatLine mPrev;
    ChatLine mNext;
    String mText;
    int mType;
    boolean mFirstLine;
    boolean mFirstMissed;
    
    public ChatLine(String text, int type, boolean firstLine, boolean firstMissed) {
        mText = text;
        mType = type;
        mFirstLine = firstLine;
        mFirstMissed = firstMissed;
    }
}

package app.display;

import smil.player.DisplayRequest;

/**
 * Interface that all views that get inserted into regions need to implement.
 * 
 */
public interface ContentView {	
    /** Invoked when a new file open request is about to start to prepare the view for the upcoming content */
    void assign2(DisplayRequest req);
    
    /** Invoked when an open request is canceled */
    void unassign2();
    
    /** Returns the currently assigned content object. */
    DisplayRequest getContent();
    
    /** Sets the client called when an asynchronous operation finishes. */
    void setEventHandler(ContentEventHandler handler);

    /** Release view and it's associated resources */
    void release();
}

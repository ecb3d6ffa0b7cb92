/*
 * Builds a tree of playable items from a SMIL-style XML element and adds shared container
 * behaviour for play, stop, tick and repeat on top of PlaylistItem's state machine. The
 * constructor calls parseElement, which reads the id, repeatCount and begin attributes. It then
 * turns each child element into a nested container, an exclusive playlist with priority classes,
 * or a content item, and registers this container as the listener of each. At runtime play2 and
 * stop2 extend the base state changes: stop2 passes stops down to playing children, and both clear
 * the active, stopped and finished bookkeeping through reset. tick forwards ticks down the tree
 * only while playing, and advance decides whether a completed pass ends the container or restarts
 * it.
 */
package app.playlist;

import android.util.Log;

import androidx.emoji2.text.t_2;

import datetime.WallclockExpression;
import datetime.WallclockTrigger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import format.ClockParserFactory;

import checks.Preconditions;

import app.storage.FileUtils;

import org.w3c.dom.Element;

// Question: Can a category or seq items be child items of itself?
// Question: Is it allowed to have "empty" playlists? (e.g. seq elements without any children)
public abstract class PlaylistContainer extends PlaylistItem implements ItemListener {

    /**
     * Returns false here, so reset always rewinds currentIndex and clears the children's
     * resetPending; a subclass that returns true keeps both across resets.
     */
    public boolean isLooping() {
        return false;
    }

    /**
     * 1 comes from repeatCount="1" or a missing attribute and makes advance stop the container; 2
     * comes from repeatCount="indefinite" and makes advance restart the pass in place.
     */
    public int repeatMode = 1;
    /**
     * 1 for begin="0", a missing attribute or the tolerated __prefetchEnd.endEvent prefix; 2 for a
     * wallclock(...) begin. PriorityClass.hasBeginConditions treats any value other than 1 as a
     * begin condition.
     */
    public int beginMode = 1;
    /**
     * Set only for a wallclock begin. Its d field holds the next trigger time, b holds the parsed
     * start time that PriorityClass copies back into d, and c_2 holds the trigger passed to
     * stepBy.
     */
    public t_2 wallclockBegin = null;

    /**
     * -1 marks no current child; reset restores it unless the container loops.
     */
    public int currentIndex = -1;
    /**
     * The three lists are emptied together by reset and released by dispose. advance compares the
     * size of finishedChildren with the number of playable children, and play2 inspects
     * stoppedChildren before it resets.
     */
    public ArrayList activeChildren = new ArrayList();
    public ArrayList stoppedChildren = new ArrayList();
    public ArrayList finishedChildren = new ArrayList();

    /**
     * Parsing runs inside the constructor, so a parse error aborts construction. Fields declared
     * in subclasses are initialized only after this call returns, so parseElement must not rely on
     * them.
     */
    public PlaylistContainer(Element xmlNode) {
        parseElement(xmlNode);
    }

    @Override
    public boolean canPlay() {
        return true;
    }

    @Override
    public void dispose() {
        // The base dispose disposes every child recursively and nulls children, so reset, tick and
        // advance must not be called on this object afterwards.
        super.dispose();

        wallclockBegin = null;

        activeChildren.clear();
        activeChildren = null;
        stoppedChildren.clear();
        stoppedChildren = null;
        finishedChildren.clear();
        finishedChildren = null;
    }

    /**
     * Clears only this container's bookkeeping, not the children's own play state; stop2 and
     * advance stop the playing children themselves before or around calling it.
     */
    public final void reset() {
        activeChildren.clear();
        stoppedChildren.clear();
        finishedChildren.clear();
        if (!isLooping()) {
            currentIndex = -1;
            Iterator childIterator = children.iterator();
            while (childIterator.hasNext()) {
                PlaylistItem child = (PlaylistItem) childIterator.next();
                child.resetPending = false;
            }
        }
    }

    @Override
    public void play2() {
        // Stays false when stoppedChildren is empty, which makes the method reset.
        boolean finished = false;

        // Detect playlist item to be treated as already finished
        if (stoppedChildren.size() > 0) {
            Iterator stoppedIterator = stoppedChildren.iterator();
            while (stoppedIterator.hasNext()) {
                PlaylistItem stoppedItem = (PlaylistItem) stoppedIterator.next();
                finished = stoppedItem.getStopReason() == 1;
            }
        }

        // The base call switches state to playing and notifies the listener while the lists still
        // hold the previous pass; reset runs only afterwards.
        super.play2();
        // only reset if the last stopped child did not stop with reason 1
        if (!finished) {
            reset();
        }
    }

    @Override
    public void stop2(int stopReason) {
        // recursively stop all connected playlist items
        Iterator childIterator = children.iterator();
        // Only playing children are stopped, because PlaylistItem.stop2 throws for an item that is
        // not playing; each child reports its stop to its own listener, which for direct children
        // is this container.
        while (childIterator.hasNext()) {
            PlaylistItem playlistItem = (PlaylistItem) childIterator.next();
            if (playlistItem.isPlaying()) {
                playlistItem.stop2(stopReason);
            }
        }

        // With reason 2 the bookkeeping is cleared before the base call, so the listener notified
        // there already sees empty lists; other reasons keep the lists for a later play2 to
        // inspect.
        if (stopReason == 2) {
            reset();
        }

        super.stop2(stopReason);
    }

    /**
     * Returns the milliseconds since the previous tick and moves lastTickTime forward even while
     * stopped; for example, lastTickTime 1000 and a current time of 1250 return 250. Children are
     * ticked only while this container is playing.
     */
    public long tick() {
        long currentTimeMillis = FileUtils.currentTime;
        long time = currentTimeMillis - lastTickTime;
        lastTickTime = currentTimeMillis;

        if (state == 1) {
            Iterator childIterator = children.iterator();
            while (childIterator.hasNext()) {
                PlaylistItem childPlaylistItem = (PlaylistItem) childIterator.next();
                childPlaylistItem.tick();
            }
        }
        return time;
    }

    /**
     * Call only while the container is playing, because both stop branches go through stop2, which
     * throws otherwise. Returns true when the container stopped and false when it restarted its
     * pass while still playing.
     */
    public final boolean advance() {
        // Counts children whose canPlay is true. For example, three children of which two can play
        // give 2, and the container stops with reason 3 once finishedChildren holds at least 2
        // entries. With no playable children the count stays 0 and the first branch is skipped.
        int checkCounter = 0;
        Iterator it = children.iterator();
        while (it.hasNext()) {
            PlaylistItem playlistItem = (PlaylistItem) it.next();
            if (playlistItem.canPlay()) {
                ++checkCounter;
            }
        }
        if (checkCounter > 0 && finishedChildren.size() >= checkCounter) {
            stop2(3);
            return true;
        } else if (repeatMode == 1) {
            stop2(2);
            return true;
        } else {
            // Indefinite repeat: playing children are stopped with reason 2 and the bookkeeping is
            // cleared, but the container itself stays playing so the next pass can begin.
            Iterator childIterator = children.iterator();

            while (childIterator.hasNext()) {
                PlaylistItem child = (PlaylistItem) childIterator.next();
                if (child.isPlaying()) {
                    child.stop2(2);
                }
            }

            reset();
            return false;
        }
    }

    /**
     * Validates strictly: unsupported attribute values and malformed excl or media elements throw
     * RuntimeException with the offending XML, while unknown child tags are only logged and
     * skipped.
     */
    public void parseElement(Element xmlElement) {
        if (xmlElement.hasAttribute("id")) {
            itemId = xmlElement.getAttribute("id");
        }

        // Only "1" and "indefinite" are accepted; a missing attribute leaves repeatMode at 1.
        if (xmlElement.hasAttribute("repeatCount")) {
            if (xmlElement.getAttribute("repeatCount").equals("1")) {
                repeatMode = 1;
            } else {
                if (!xmlElement.getAttribute("repeatCount").equals("indefinite")) {
                    throw new RuntimeException("Only currently supported values for 'repeatCount' attribute on playlist containers is '1' (default) or 'indefinite'! XML=" + xmlElement.toString());
                }

                repeatMode = 2;
            }
        }

        if (xmlElement.hasAttribute("begin")) {
            if (xmlElement.getAttribute("begin").equals("0")) {
                beginMode = 1;
            } else if (xmlElement.getAttribute("begin").startsWith("wallclock(")) {
                beginMode = 2;

                // Expected shape is wallclock(R/start/schedule). Splitting on "/" must give
                // exactly three parts, so a start or schedule that itself contains "/" is
                // rejected. For wallclock(R/A/B) the parts are "wallclock(R", "A" and "B)", and
                // the closing parenthesis is cut from the last part.
                final String beginTime = xmlElement.getAttribute("begin");
                final String[] expressionStringParts;
                final String scheduleExpression;
                final String startDateTime;

                // Filled step by step and stored in wallclockBegin only after every part parsed,
                // so a failure leaves the field unchanged.
                final t_2 data = new t_2(8);
                // Every exception inside this block, including the format checks, is rethrown as a
                // RuntimeException carrying the whole begin string and the original message.
                try {
                    expressionStringParts = beginTime.split(Pattern.quote("/"));
                    if (expressionStringParts.length != 3) {
                        throw new RuntimeException("Unsupported format for wallclock expression!");
                    }

                    if (!expressionStringParts[0].equals("wallclock(R")) {
                        throw new RuntimeException("Unsupported format for wallclock expression! Must begin with 'wallclock(R/'!");
                    }

                    startDateTime = expressionStringParts[1];
                    // Remove trailing closing parenthesis
                    scheduleExpression = expressionStringParts[2].substring(0, expressionStringParts[2].length() - 1);

                    // Both fields start at the parsed start time; PriorityClass advances d as
                    // triggers pass and copies b back into d when the clock moves backwards.
                    data.d = data.b = FileUtils.parseWallclock(startDateTime);

                    WallclockExpression wallclockExpression;
                    final int wallclockTypes = WallclockTrigger.flags;
                    // The schedule can be parsed only when the factory's parser has a non-null
                    // c_2; otherwise the exception is rewrapped by the catch below.
                    final t_2 parser = ClockParserFactory.create();
                    if (parser.c_2 != null) {
                        wallclockExpression = parser.x(scheduleExpression);
                    } else {
                        throw new UnsupportedOperationException("Parsing not supported");
                    }
                    // This trigger is what PriorityClass passes to stepBy when moving between
                    // occurrences.
                    data.c_2 = new WallclockTrigger(wallclockExpression, null);

                    wallclockBegin = data;
                } catch (Exception e) {
                    throw new RuntimeException("Failed parsing wallclock 'begin' string! String=" + beginTime + ", error=" + e.getMessage());
                }
            } else {
                // A value starting with __prefetchEnd.endEvent only logs a warning and leaves
                // beginMode at 1, so the container behaves like begin="0".
                if (!xmlElement.getAttribute("begin").startsWith("__prefetchEnd.endEvent")) {
                    throw new RuntimeException("Only currently supported values for 'begin' attribute on playlist containers are '0' (default) or 'wallclock(...)'! Begin=" + xmlElement.getAttribute("begin") + ", XML=" + xmlElement.toString());
                }
                Log.w("PlaylistContainer", "Found begin='__prefetchEnd.endEvent' for <seq> element. This value is currently not supported and will be treated as begin='0' instead. This is just an informative message, playback should not be affected.");
            }
        }

        // Children become items in document order, which fixes the order of the children list.
        final ArrayList elements = FileUtils.getChildElements(xmlElement);
        final Iterator elementsIterator = elements.iterator();

        while (elementsIterator.hasNext()) {
            final Element childElement = (Element) elementsIterator.next();

            PlaylistItem childItem = null;

            switch (childElement.getTagName()) {
                // Metadata creates no item and is not added.
                case "metadata":
                    break;

                case "par":
                    // par and seq children parse recursively through their constructors, so an
                    // error anywhere in the subtree aborts this parse too.
                    childItem = new ParallelPlaylist(childElement);
                    break;
                case "seq":
                    childItem = new Playlist(childElement);
                    break;
                case "excl": {
                    // excl is assembled here rather than by a constructor; the element needs at
                    // least one priorityClass child and may contain nothing else.
                    ExclusivePlaylist exclusivePlaylist = new ExclusivePlaylist();
                    exclusivePlaylist.activePriorityClass = null;
                    if (!childElement.getTagName().equals("excl")) {
                        throw new RuntimeException("Exclusive playlist must be created from XML data of <excl> tag! XML=" + childElement.toString());
                    }
                    if (FileUtils.countChildElements(childElement, "priorityClass", null) == 0) {
                        throw new RuntimeException("<excl> playlists must have at least one child <priorityClass>! XML=" + childElement.toString());
                    }
                    if (childElement.hasAttribute("id")) {
                        exclusivePlaylist.itemId = childElement.getAttribute("id");
                    }

                    // Each <priorityClass> child becomes a priority class; the first one has the highest priority
                    int priorityIndex = 0;
                    final Iterator classIterator = FileUtils.getChildElements(childElement).iterator();
                    while (classIterator.hasNext()) {
                        final Element classElement = (Element) classIterator.next();
                        if (!classElement.getTagName().equals("priorityClass")) {
                            throw new RuntimeException("Exclusive playlists only support <priorityClass> as child objects!");
                        }

                        // Each class starts untriggered with no finished or active sequences, and
                        // its index equals its position among the priorityClass children.
                        PriorityClass priorityClass = new PriorityClass();
                        priorityClass.triggered = false;
                        priorityClass.finishedCount = 0;
                        priorityClass.activeSequences = new ArrayList();
                        Preconditions.checkArgument(priorityIndex >= 0);
                        priorityClass.priorityIndex = priorityIndex;
                        if (!classElement.getTagName().equals("priorityClass")) {
                            throw new RuntimeException("Priority class must be created from XML data of <priorityClass> tag! XML=" + classElement.toString());
                        }
                        // Every class after the first must declare higher="stop".
                        if (priorityIndex != 0) {
                            if (!classElement.hasAttribute("higher")) {
                                throw new RuntimeException("All priority classes except for the highest-priority one must define the attribute 'higher'! XML=" + classElement.toString());
                            }
                            if (!classElement.getAttribute("higher").equals("stop")) {
                                throw new RuntimeException("Current implementation of SMIL player requires attribute higher=\"stop\" for all priority classes except for the highest-priority one! XML=" + classElement.toString());
                            }
                        }
                        if (classElement.hasAttribute("id")) {
                            priorityClass.itemId = classElement.getAttribute("id");
                        }

                        // A class may hold only seq or par elements. Each becomes a container that
                        // reports to the priority class, and in classes after the first these
                        // containers must have beginMode 1.
                        final Iterator sequenceIterator = FileUtils.getChildElements(classElement).iterator();
                        while (sequenceIterator.hasNext()) {
                            final Element sequenceElement = (Element) sequenceIterator.next();
                            PlaylistContainer sequence;
                            if (sequenceElement.getTagName().equals("seq")) {
                                sequence = new Playlist(sequenceElement);
                            } else {
                                if (!sequenceElement.getTagName().equals("par")) {
                                    throw new RuntimeException("Priority classes must contain only <seq> or <par> child elements! No other child elements are currently supported!");
                                }
                                sequence = new ParallelPlaylist(sequenceElement);
                            }
                            sequence.listener = priorityClass;
                            priorityClass.children.add(sequence);
                            if (priorityIndex != 0 && sequence.beginMode != 1) {
                                throw new RuntimeException("Currently, any <seq> or <par> children of priority classes other than the highest-priority priority class must only use 'begin=\"0\"' as a begin condition!");
                            }
                        }
                        // A class with no sequences is rejected, so playNextSequence always has at
                        // least one child to consider.
                        if (priorityClass.children.isEmpty()) {
                            throw new RuntimeException("Parsed <priorityClass> seems empty! It looks like it did not contain any (known) content items or other SMIL XML nodes! XML=" + classElement.toString());
                        }
                        priorityClass.listener = exclusivePlaylist;
                        exclusivePlaylist.children.add(priorityClass);
                        priorityIndex++;
                    }

                    // With one class, none of its sequences may have a begin condition. With
                    // several, every class but the last needs one, and the last must have none.
                    // For example, with three classes, classes 0 and 1 need a wallclock-begin
                    // child and class 2 must not have one.
                    if (exclusivePlaylist.children.size() == 1 && ((PriorityClass) exclusivePlaylist.children.get(0)).hasBeginConditions()) {
                        throw new RuntimeException("If an <excl> playlist contains only a single <priorityClass>, the <seq> children of the priority class must not have any 'begin' conditions! XML=" + childElement.toString());
                    }
                    if (exclusivePlaylist.children.size() > 1) {
                        for (int index = 0; index < exclusivePlaylist.children.size(); index++) {
                            PriorityClass priorityClass = (PriorityClass) exclusivePlaylist.children.get(index);
                            if (index == exclusivePlaylist.children.size() - 1) {
                                if (priorityClass.hasBeginConditions()) {
                                    throw new RuntimeException("If an <excl> playlist contains more than one <priorityClass>, the lowest priority class (the one at the bottom) cannot have <seq> children with 'begin' conditions! A begin condition, such as a wallclock, is only allowed for higher priority classes. XML=" + childElement.toString());
                                }
                            } else if (!priorityClass.hasBeginConditions()) {
                                throw new RuntimeException("If an <excl> playlist contains more than one <priorityClass>, all priority classes except for the lowest one (the one at the bottom) must have <seq> children with 'begin' conditions, such as a wallclock! XML=" + childElement.toString());
                            }
                        }
                    }
                    if (exclusivePlaylist.children.isEmpty()) {
                        throw new RuntimeException("Parsed <excl> playlist does not contain any <priorityClass> children! Make sure there is at least priority class as child! XML=" + childElement.toString());
                    }
                    // The exclusive playlist receives this container as listener at the end of the
                    // loop, like any other child.
                    childItem = exclusivePlaylist;
                    break;
                }
                // Video and audio items must leave their duration at 0, while img and text items
                // must set a non-zero one; each kind is created with its own numeric argument.
                case "video":
                    childItem = new ContentPlaylistItem(childElement, 3);
                    if (((ContentPlaylistItem) childItem).duration != 0) {
                        throw new RuntimeException("Must not specify a duration for video items! XML=" + childElement.toString());
                    }
                    break;
                case "audio":
                    childItem = new ContentPlaylistItem(childElement, 0);
                    if (((ContentPlaylistItem) childItem).duration != 0) {
                        throw new RuntimeException("Must not specify a duration for audio items! XML=" + childElement.toString());
                    }
                    break;
                case "img":
                    childItem = new ContentPlaylistItem(childElement, 1);
                    if (((ContentPlaylistItem) childItem).duration == 0) {
                        throw new RuntimeException("Duration must not be '0' for image elements! XML=" + childElement.toString());
                    }
                    break;
                // A ref element is accepted only with type="application/widget" and uses the
                // one-argument constructor.
                case "ref":
                    if (!childElement.getAttribute("type").equals("application/widget"))
                        throw new RuntimeException("Playlist tag 'ref' must define 'type' and set to 'application/widget. Current value is '" + childElement.getAttribute("type") + "'");
                    childItem = new ContentPlaylistItem(childElement);
                    break;
                case "text":
                    childItem = new ContentPlaylistItem(childElement, 4);
                    if (((ContentPlaylistItem) childItem).duration == 0) {
                        throw new RuntimeException("Duration must not be '0' for website elements! XML=" + childElement.toString());
                    }
                    break;
                default:
                    // Unknown SMIL tag found. Just skip it
                    Log.w("PlaylistContainer", "Ignoring unknown SMIL tag '" + childElement.getTagName() + "'...");
                    // continue skips the add step below for unknown tags.
                    continue;
            }

            // childItem stays null only for metadata. Every created item gets this container as
            // listener, so its play and stop events reach this container's onItemStateChanged.
            if (childItem != null) {
                children.add(childItem);
                childItem.listener = this;
            }
        }

        // A container holding only metadata or unknown tags counts as empty and is rejected.
        if (children.isEmpty()) {
            throw new RuntimeException("Parsed playlist container is empty! It looks like it did not contain any (known) content items or other SMIL XML nodes! XML=" + xmlElement.toString());
        }
    }
}

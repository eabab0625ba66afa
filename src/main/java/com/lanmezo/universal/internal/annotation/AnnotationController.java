/*
 * Turns local touches into annotation messages sent over the data channel, and replays received
 * command lists onto a Drawing. An outgoing message is the key 0, then a stroke id (or * for a
 * clear), then commands: N for the stroke mode, L or P for a point in thousandths of the view
 * size, C for the color. Stroke ids, the mode map and the last pointer and draw ids are static, so
 * every Drawing shares them. A replayed pointer stroke needs its N before its P, because the mode
 * is looked up when the point arrives.
 */
package com.lanmezo.universal.internal.annotation;

import android.util.SparseIntArray;

import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.internal.annotation.codec.ColorCommand;
import com.lanmezo.universal.internal.annotation.codec.CommandParser;
import com.lanmezo.universal.internal.annotation.codec.EmptyCommand;
import com.lanmezo.universal.internal.annotation.codec.LineCommand;
import com.lanmezo.universal.internal.annotation.codec.NumberCommand;
import com.lanmezo.universal.internal.annotation.codec.PointerCommand;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.view.Drawing;

import java.util.List;

public class AnnotationController {

    /**
     * Used to know the initial DataChannel action taken when drawing
     * values: stroke ID, stroke action
     */
    static final SparseIntArray strokeModes = new SparseIntArray();


    /**
     * Last stroke id handed out; nextStrokeId pre-increments, so local ids start at 1, and
     * sendPointer's stroke id 0 is never handed out.
     */
    private static int strokeCounter = 0;
    private static int currentStroke;
    /**
     * Id of the last replayed pointer stroke; a D command for this id removes only pointers
     * instead of erasing.
     */
    private static int lastPointerStroke;
    /**
     * Id of the last replayed line stroke; a line for another id first draws the point (-10, -10)
     * to break the path.
     */
    private static int lastDrawStroke;

    public static int nextStrokeId(){
        return ++strokeCounter;
    }
    public static void replayAnnotations(int strokeId, List<CommandParser> commands, Drawing drawing, int remoteWidth, int remoteHeight){
        // Raising the counter keeps later local ids above every stroke id replayed so far.
        if (strokeId > strokeCounter){
            // set next stroke
            strokeCounter = strokeId;
        }

        for (CommandParser commandParser : commands) {
            if (commandParser instanceof LineCommand){
                LineCommand lineCommand = (LineCommand) commandParser;
                if (strokeId != lastDrawStroke){
                    // start a new remote path
                    drawing.performRemoteDraw(-10, -10);
                }
                lastDrawStroke = strokeId;
                // Scales thousandths to remote pixels: x 500 with remoteWidth 1080 gives
                // 500/1000*1080 = 540.
                drawing.performRemoteDraw(lineCommand.getX()/1000f*remoteWidth, lineCommand.getY()/1000f * remoteHeight);

            } else if (commandParser instanceof NumberCommand){
                /*
                first command of any stroke, determines if it's a draw or a pointer
                 */
                NumberCommand numberCommand = (NumberCommand) commandParser;
                strokeModes.append(strokeId, numberCommand.getNumber());
            } else if (commandParser instanceof PointerCommand){
                PointerCommand pointerCommand = (PointerCommand) commandParser;

                // SparseIntArray.get returns 0 for an unknown key, so a stroke with no earlier N
                // replays as a pointer; a mode other than 0 or 1 draws nothing.
                int action = strokeModes.get(strokeId);
                if (action == 0){
                    // pointer stroke, lock the pointer in the drawing model
                    lastPointerStroke = strokeId;
                    drawing.performRemotePointer(pointerCommand.getX()/1000f * remoteWidth, pointerCommand.getY()/1000f * remoteHeight);
                } else if (action == 1){
                    drawing.performRemoteDrop(pointerCommand.getX()/1000f * remoteWidth, pointerCommand.getY()/1000f * remoteHeight);
                }
            } else if (commandParser instanceof ColorCommand) {
                ColorCommand colorCommand = (ColorCommand) commandParser;
            } else if (commandParser instanceof EmptyCommand) {
                if (strokeId == lastPointerStroke) {
                    // remove ONLY pointers
                    removePointers(drawing);
                } else {
                    // otherwise erase the drawing
                    erase(drawing);
                }
            }
        }
    }

    public static void erase(Drawing drawing) {
        drawing.erase();
    }

    public static void sendPointer(Drawing drawing, float normalizedX, float normalizedY){
        // Point (0.25, 0.5) sends "00N0P250_500" followed by C and the local color; stroke 0 with
        // mode 0 replays as a pointer.
        DataChannelAction.VIDEO_ANNOTATION.send( "00"+NumberCommand.encode(0) + // Stroke id, Command POINT
                PointerCommand.encode((int) (normalizedX * 1000), (int)(normalizedY * 1000)) + //Pointer position x,y
                ColorCommand.encodeColor(drawing.getLocalColor())// color

        );
    }

    /**
     * Starts drawing on the screen
     */
    public static void drawLocal(Drawing drawing, float normalizedX, float normalizedY, int drawingWidth, int drawingHeight) {
        // For the ATTENDEE role nothing happens, not even a local draw.
        boolean isAttendee = CallContext.current().params.getRole() == CallContext.Role.ATTENDEE;
        if (!isAttendee){
            LineCommand lineCommand = new LineCommand((int) (normalizedX * 1000), (int) (normalizedY*1000));
            // A stroke id is taken only when a line starts, so all points of one line share
            // currentStroke.
            if ( drawing.isNewLine()) {
                currentStroke = nextStrokeId();
            }
            drawing.performLocalDraw(normalizedX * drawingWidth, normalizedY * drawingHeight);

            // Negative points are drawn locally but never sent; receivers break paths when the
            // stroke id changes instead.
            if (!(normalizedX < 0 || normalizedY < 0)) {
                // With currentStroke 7 and point (0.25, 0.5) this sends "07L250_500" then C and
                // the color.
                DataChannelAction.VIDEO_ANNOTATION.send("0" + currentStroke + lineCommand+ // Stroke id, Command DRAW, the key is always the same : 0
                        ColorCommand.encodeColor(drawing.getLocalColor())// color
                );
            }
        }
    }

    /**
     * Clear the drawing
     * @param send true to send the clear command to the remote screen
     */
    public static void clear(Drawing drawing, boolean send){
        if (send){
            // The D after * parses as an EmptyCommand on the receiving side; the local drawing is
            // erased whether or not this is sent.
            DataChannelAction.VIDEO_ANNOTATION.send( "0*D" );
        }
        drawing.erase();
    }

    public static void removePointers(Drawing drawing){
        drawing.removePointers();
    }

    /**
     * Drop the pencil on the screen
     */
    public static void dropLocal(Drawing drawing, float normalizedX, float normalizedY, int drawingWidth, int drawingHeight) {
        drawing.performLocalDrop(normalizedX * drawingWidth, normalizedY * drawingHeight);

        // Each drop takes a fresh stroke id and mode 1, which replays as performRemoteDrop at the
        // scaled point.
        DataChannelAction.VIDEO_ANNOTATION.send( "0"+nextStrokeId()+NumberCommand.encode(1)+// Stroke id, Command DROP
                PointerCommand.encode((int) (normalizedX * 1000), (int)(normalizedY * 1000)) + //Pointer position x,y
                ColorCommand.encodeColor(drawing.getLocalColor())// color

        );
    }
}

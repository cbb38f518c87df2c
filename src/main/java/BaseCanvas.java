/*
 * Base full-screen canvas that a game extends for key handling, packed resource loading,
 * sprite-frame and text drawing, text wrapping and save storage. keyPressed and keyReleased only
 * set raw flags. updateKeys, called once per frame, turns those flags into tapped, held and
 * auto-repeat states for 14 key slots. Resources sit in pack files described by resourceTable:
 * loadPak fills the one shared data buffer, and loadImage, readResource, readShorts and
 * loadStrings then slice it; loadRecord also reuses that buffer for the saved record. initGame
 * must run before any resource call, because it allocates that buffer before loading the string
 * table.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply the record store name and the save format through the four abstract methods,
 * and may override onStart and onHide.
 */
abstract class BaseCanvas extends FullCanvas
{
    public static int FPS;
    public static int FC;
    public static Random random = new Random();
    public static boolean clearScreen = false;
    public static Vector texts;
    public static int textScrollY;
    public static Font smallFont = null;
    public static Font font;
    public static int currentScreen = 0;
    public static int SCREEN_INTRO = 1;
    public static int SCREEN_GAME = 2;
    public static int SCREEN_HELP = 3;
    public static int SCREEN_OPTION = 4;
    public static int SCREEN_SCORE = 5;
    /**
     * Key slots 0 to 13 are set in keyPressed: 0 up, 1 right, 2 down, 3 left, 4 fire, 5 and 6 from
     * key codes -6 and -7, and 7, 8, 9, 11, 12, 13 from number keys 3, 1, 2, 7, 9, 0. Number keys
     * 2, 4, 6, 8 and 5 also set slots 0, 3, 1, 2 and 4.
     */
    public static boolean[] k_Pressed = new boolean[14];
    public static boolean[] keyTapped = new boolean[14];
    public static boolean[] k_Released = new boolean[14];
    public static boolean[] keyHeld = new boolean[14];
    public static boolean[] k_Released_aft_Pressing = new boolean[14];
    public static boolean[] actionTriggered = new boolean[14];
    public static boolean[] k_fire_timer = new boolean[14];
    /**
     * Frames counted since the slot was pressed or last auto-repeated; update compares it against
     * 6 and 3.
     */
    public static int[] k_Timer = new int[14];
    /**
     * -1 whenever the last pressed key was not in the digit range.
     */
    public static int lastDigit;
    public static int lastKeyCode = 0;
    public static String Title = null;
    public static String[] strings = null;
    public static boolean anyKeyTapped = false;
    public static boolean anyKeyHeld = false;
    public static boolean anyActionTriggered = false;
    public static int shakeY = 0;
    /**
     * Single working buffer shared by every pack load and by loadRecord; any loadPak call
     * overwrites what an earlier caller read from it.
     */
    public static byte[] data;
    /**
     * Pack number currently held in data, or -1 when the buffer content is unknown, for example
     * after loadRecord.
     */
    public static int currentPacknum;
    private static RecordStore recStore = null;
    public static String errorLog = null;
    /**
     * Pack number to a private copy of that pack's bytes, so a pack is read from its file only
     * once.
     */
    public static Hashtable packs = new Hashtable();
    public static Hashtable packsLoad = new Hashtable();
    /**
     * Resource index to decoded Image, so each image is decoded once.
     */
    public static Hashtable imageCache = new Hashtable();
    /**
     * True only when the last non-mapped key resolved to the UP or DOWN game action.
     */
    public static boolean bGameActionMode = false;
    /**
     * Triples per resource index i: entry 3i is the pack number, 3i+1 the byte offset inside that
     * pack, and 3i+2 the byte length. For example, index 6 is (2, 294, 3015): 3015 bytes at offset
     * 294 of pack 2.
     */
    public static final short[] resourceTable = new short[] {
        0, 0, 4358, 0, 4358, 5705, 1, 
        0, 2656, 1, 2656, 3219, 1, 5875, 3283, 2, 0, 
        294, 2, 294, 3015, 2, 3309, 3465, 2, 6774, 
        2725, 2, 9499, 527, 2, 10026, 392, 3, 0, 
        212, 3, 212, 208, 3, 420, 796, 3, 1216, 
        3179, 3, 4395, 1762, 3, 6157, 4118, 4, 0, 
        98, 4, 98, 98, 4, 196, 98, 4, 
        294, 98, 4, 392, 98, 4, 490, 98, 
        4, 588, 98, 4, 686, 98, 4, 784, 
        98, 4, 882, 98, 4, 980, 98, 4, 
        1078, 98, 4, 1176, 98, 4, 1274, 98, 
        4, 1372, 98, 4, 1470, 98, 4, 1568, 
        98, 4, 1666, 98, 4, 1764, 98, 4, 
        1862, 98, 4, 1960, 98, 4, 2058, 98, 
        4, 2156, 98, 4, 2254, 98, 4, 2352, 
        98, 4, 2450, 98, 4, 2548, 98, 4, 
        2646, 98, 4, 2744, 98, 4, 2842, 98, 
        4, 2940, 98, 4, 3038, 98, 4, 3136, 
        98, 4, 3234, 98, 4, 3332, 98, 4, 
        3430, 98, 4, 3528, 1410, 4, 4938, 510, 
        4, 5448, 820, 4, 6268, 1010, 4, 7278, 
        72, 5, 0, 959, 5, 959, 2021, 5, 
        2980, 1453, 5, 4433, 1407, 5, 5840, 1054, 
        5, 6894, 1691, 5, 8585, 785, 5, 9370, 
        844, 5, 10214, 1530, 5, 11744, 1569, 5, 
        13313, 656, 5, 13969, 571, 6, 0, 690, 
        6, 690, 389, 6, 1079, 615, 6, 1694, 
        252, 6, 1946, 227, 6, 2173, 402, 6, 
        2575, 258, 6, 2833, 1011, 6, 3844, 325, 
        6, 4169, 490, 6, 4659, 131, 6, 4790, 
        71, 
    };
    /**
     * Byte length of each pack file, indexed by pack number; loadPak reads exactly this many
     * bytes.
     */
    public static final short[] packLengths = new short[] { 
        10063, 9158, 10418, 10275, 7350, 14540, 4861, 
    };
    
    public void initGame()
    {
        lastDigit = -1;
        
        // Entry 5 (14540) is the largest pack length, so every pack fits this buffer; it must
        // exist before loadStrings, which fills it through loadPak.
        data = new byte[packLengths[5]];
        
        strings = loadStrings(71);
        
        // Reset after the string load so the next loadPak does not rely on what the buffer holds.
        currentPacknum = -1;

        onStart();
    }

    /**
     * Turns one slot's raw flags into frame states. Trace of a held key: at frame 0 the tap fires
     * and the timer restarts at 0; at frame 6 the first repeat fires and k_fire_timer is set;
     * after that it fires every 3 frames, at 9, 12 and so on, until released.
     */
    private void update(int i)
    {
        // The release is applied before the press. keyPressed marks every slot released, so a slot
        // pressed in the same frame still ends up held.
        if (k_Released[i] == true)
        {
            keyHeld[i] = false;
            k_Released_aft_Pressing[i] = true;
        }
        else
        {
            k_Released_aft_Pressing[i] = false;
        }
        if (k_Pressed[i] == true)
        {
            keyTapped[i] = true;
            keyHeld[i] = true;
            anyKeyTapped = true;
        }
        else
        {
            keyTapped[i] = false;
        }
        if (keyHeld[i] == true)
        {
            k_Timer[i]++;
            anyKeyHeld = true;
            if (k_fire_timer[i] == false)
            {
                if (k_Timer[i] >= 6)
                {
                    actionTriggered[i] = true;
                    k_Timer[i] = 0;
                    k_fire_timer[i] = true;
                }
                else
                {
                    actionTriggered[i] = false;
                } // For the First Time
            }
            else
            {                                        // Following
                if (k_Timer[i] >= 3)
                {
                    actionTriggered[i] = true;
                    k_Timer[i] = 0;
                }
                else
                {
                    actionTriggered[i] = false;
                }
            }
        }
        else
        {
            actionTriggered[i] = false;
            k_Timer[i] = 0;
            k_fire_timer[i] = false;
        }
        // A fresh tap always fires at once and restarts the long first delay, overriding the timer
        // result above.
        if (keyTapped[i] == true)
        {                                        // FIre if Clicked
            actionTriggered[i] = true;
            k_Timer[i] = 0;
            k_fire_timer[i] = false;
        }
        // Raw flags are consumed here, so each event is seen by exactly one update.
        k_Pressed[i] = false;
        k_Released[i] = false;
        if (actionTriggered[i])
        {
            anyActionTriggered = true;
        }
    }

    public void resetKey(int kn)
    {
        k_Pressed[kn] = false;
        k_Released[kn] = false;
        keyTapped[kn] = false;
        keyHeld[kn] = false;
        k_Released_aft_Pressing[kn] = false;
        actionTriggered[kn] = false;
        k_Timer[kn] = 0;
        k_fire_timer[kn] = false;
    }

    /**
     * Returns every slot to its idle state, such as when switching screens, so no stale tap or
     * hold carries over.
     */
    public void resetAllKeys()
    {
        int i = 0;
        while (i < 14)
        {
            resetKey(i);
            i++;
        }
    }

    /**
     * Call once per frame before reading key states; the any* summaries are rebuilt from scratch
     * on every call.
     */
    protected void updateKeys()
    {
        anyKeyTapped = false;
        anyKeyHeld = false;
        anyActionTriggered = false;
        
        // Holds the same monitor as keyPressed and keyReleased, so an event cannot change the
        // flags midway through the 14 slots.
        synchronized (this)
        {
            for (int i = 0; i < 14; ++i)
                update(i);
        }
    }

    public static boolean isSoftKeyTapped()
    {
        if (keyTapped[6] == true)
            return true;
        return false;
    }

    public void keyPressed(int key_code)
    {
        synchronized (this)
        {
            int act_code = 0;

            // Clearing first means only one key counts as pressed; any other held slot is released
            // on the next update.
            clearKeyStates();
            
            lastKeyCode = key_code;
            
            lastDigit = -1;
            // Codes from KEY_NUM0 up to 58 give lastDigit = code - KEY_NUM0; for example '7' (55)
            // gives 7.
            if ((key_code >= KEY_NUM0) && (key_code <= 58))
            {
                lastDigit = key_code - KEY_NUM0;
            }

            switch (key_code)
            {
                case -7: k_Pressed[6] = true; break; // right soft key
                case -6: k_Pressed[5] = true; break;
                case -5:  k_Pressed[4] = true; break; // returns Confirming
                case KEY_NUM1: k_Pressed[8] = true; case KEY_NUM5: k_Pressed[4] = true; break;
                case KEY_NUM2: k_Pressed[9] = true; k_Pressed[0] = true; break;
                case KEY_NUM4: k_Pressed[3] = true; break;
                case KEY_NUM7: k_Pressed[11] = true; break;
                case KEY_NUM3: k_Pressed[7] = true; break;
                case KEY_NUM8: k_Pressed[2] = true; break;
                case KEY_NUM9: k_Pressed[12] = true; break;
                case KEY_NUM6: k_Pressed[1] = true; break;
                case KEY_NUM0: k_Pressed[13] = true; break;
                default:
                    // Codes without a direct mapping fall back to the platform game action; if
                    // getGameAction throws, act_code stays 0 and no slot is set.
                    bGameActionMode = false;
                    try
                    {
                        act_code = getGameAction(key_code);
                    } 
                    catch (Exception ex)
                    {}
                    switch (act_code)
                    {
                        case UP:    k_Pressed[0] = true; bGameActionMode = true; break;
                        case RIGHT: k_Pressed[1] = true; break;
                        case DOWN:  k_Pressed[2] = true; bGameActionMode = true; break;
                        case LEFT:  k_Pressed[3] = true; break;
                        case FIRE:  k_Pressed[4] = true; break;
                        default:                        
                    }
                break;
            }
        }
    }
    
    /**
     * Clear the state of the k_Pressed and k_Released global arrays.
     */
    public static void clearKeyStates()
    {
        // Every slot is marked released, not just one, which is why any key event ends all holds.
        for (int index = 0; index < 14; index++)
        {
            k_Pressed[index] = false;
            k_Released[index] = true;
        }
    }

    public synchronized void keyReleased(int key_code)
    {
        // Releases all slots whichever key came up, and forgets the last digit.
        clearKeyStates();

        lastDigit = -1;
    }

    // read strings from file
    public String[] loadStrings(int resID)
    {
        // The format is an int count followed by that many readUTF strings. On a read error the
        // exception is printed and null is returned if the count failed; otherwise an array whose
        // unread slots stay null is returned.
        String[] strings = null;
        try
        {
            // use a local ByteArrayInputStream
            byte[] data = readResource(resID);
            ByteArrayInputStream resourceInputStream = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(resourceInputStream);

            // read strings
            int numStrings = stream.readInt();
            strings = new String[numStrings];
            for (int i = 0; i < numStrings; i++)
            {
                String value = stream.readUTF();
                if (value == null)
                    break;
                strings[i] = value;
            }
            stream.close();
            resourceInputStream.close();
        } catch (IOException e)
        {
            System.out.println("IO during ReadUTFStrings: " + e.toString());
        } catch (Exception e)
        {
            System.out.println("Exception during ReadUTFStrings: " + e.toString());
        }
        return strings;
    }

    // get Image Resource from Pack File
    public Image loadImage(int index)
    {
        Image img = null;
        // Pack number and length come from the resource's triple in resourceTable.
        int originalPackNum = resourceTable[index * 3 + 0];
        short packLen = resourceTable[index * 3 + 2];

        img = (Image)imageCache.get(new Integer(index));
        if (img == null)
        {
            try
            {
                // the resource spans the whole pack file
                if (packLengths[originalPackNum] == packLen)
                {
                    img = Image.createImage("/pak" + originalPackNum + ".dat");
                }
                else
                {
                    loadPak(index);
                    // Decoded from the shared buffer at the table offset; this must finish before
                    // anything else calls loadPak.
                    img = Image.createImage(data, resourceTable[index * 3 + 1], resourceTable[index * 3 + 2]);
                }
            }
            catch (IllegalArgumentException e)
            {
                // errorLog starts null, so the first append begins with the text "null".
                errorLog += "<E> nFile=" + index + "imageData is malformatted or otherwise cannot be decoded." + e.toString();
                System.out.println("LoadImage : " + e.toString());
            } catch (ArrayIndexOutOfBoundsException e)
            {
                errorLog += "<E> nFile=" + index + "imageOffset and imageLength specify an invalid range." + e.toString();
                System.out.println("LoadImage : " + e.toString());
            } catch (Exception e)
            {
                System.out.println("<E1115>" + index + ": " + e.toString());
                errorLog += "<E1115>" + index + ": " + e.toString();
                System.out.println("LoadImage : " + e.toString());
            }
            imageCache.put(new Integer(index), img); // cache the spr images
                                                  // for reuse
        }
        if (img == null)
        {
            System.out.println("Image not loaded : " + index);
        }
        return img;
    }

    // read raw Resource from Pack File
    public byte[] readResource(int fileNB)
    {
        // Copies its slice out of the shared buffer, so the returned array survives later pack
        // loads.
        byte[] res = new byte[resourceTable[fileNB * 3 + 2]];
        loadPak(fileNB);
        System.arraycopy(data, resourceTable[fileNB * 3 + 1], res, 0, resourceTable[fileNB * 3 + 2]);
        return res;
    }

    // draw clipped Frame to not clip other elements
    public static void drawClippedFrame(Graphics g, int xDraw, int yDraw, int nbX, int nbY, int idX, int idY, Image frame)
    {

        // save actual clip
        int saveClipX = g.getClipX();
        // Draws cell (idX, idY) of a sheet cut into nbX by nbY cells, clipped to both the cell and
        // the caller's clip, and then restores that clip.
        int saveClipY = g.getClipY();
        int saveClipW = g.getClipWidth();
        int saveClipH = g.getClipHeight();

        // si frame hors ecran
        int clipX, clipY, clipW, clipH;

        // enleve les partie negative
        // la partie negative est pas affiche donc elle ne doit pas aparaitre
        // dans le ClipRect
        int frameW = frame.getWidth() / nbX, frameH = frame.getHeight() / nbY;

        // Example: a 64x32 sheet with nbX=4 and nbY=2 gives 16x16 cells; xDraw=-5 leaves clipX=0
        // and clipW=11.
        clipW = frameW;
        clipX = xDraw;
        if (xDraw < 0)
        {
            clipW = frameW + xDraw;
            clipX = 0;
        }
        clipH = frameH;
        clipY = yDraw;
        if (yDraw < 0)
        {
            clipH = frameH + yDraw;
            clipY = 0;
        }

        // le clip peut etre plus grand que la clip actuelle ==> msg: debord
        // existe dans l'autre sens de l'ecran
        // arrane le clip selon
        if (clipX < saveClipX)
        {
            // The cell rectangle is intersected with the saved clip on each side, so drawing never
            // spills outside what the caller allowed.
            clipW -= (saveClipX - clipX);
            clipX = saveClipX;
        }
        int debordX = (clipX + clipW) - (saveClipX + saveClipW);
        if (debordX > 0)
        {
            clipW -= debordX;
        }

        if (clipY < saveClipY)
        {
            clipH -= (saveClipY - clipY);
            clipY = saveClipY;
        }
        int debordY = (clipY + clipH) - (saveClipY + saveClipH);
        if (debordY > 0)
        {
            clipH -= debordY;
        }

        // An empty intersection returns before setClip, so the caller's clip is left untouched.
        if (clipW > 0 && clipH > 0)
        {
            g.setClip(clipX, clipY, clipW, clipH);
        }
        else
        {
            // null clip
            return;
        }

        // draw
        int realXdraw = xDraw - (idX * frameW);
        // The whole sheet is shifted so the chosen cell lands at (xDraw, yDraw). With 16x16 cells,
        // cell (2, 1) puts the sheet origin at xDraw-32, yDraw-16.
        int realYdraw = yDraw - (idY * frameH);

        g.drawImage(frame, realXdraw, realYdraw, Graphics.TOP | Graphics.LEFT);

        // on reprend la clip
        g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);

    }

    /**
     * Same cell drawing as drawClippedFrame, but it ignores the existing clip and leaves the clip
     * set to the cell rectangle afterwards.
     */
    public static void drawFrameClip(Graphics g, int xDraw, int yDraw, int nbX, int nbY, int idX, int idY, Image frame)
    {

        // si frame hors ecran
        int clipX, clipY, clipW, clipH;

        // enleve les partie negative
        // la partie negative est pas affiche donc elle ne doit pas aparaitre
        // dans le ClipRect
        int frameW = frame.getWidth() / nbX, frameH = frame.getHeight() / nbY;

        clipW = frameW;
        clipX = xDraw;
        if (xDraw < 0)
        {
            clipW = frameW + xDraw;
            clipX = 0;
        }
        clipH = frameH;
        clipY = yDraw;
        if (yDraw < 0)
        {
            clipH = frameH + yDraw;
            clipY = 0;
        }
        g.setClip(clipX, clipY, clipW, clipH);

        // draw
        int realXdraw = xDraw - (idX * frameW);
        int realYdraw = yDraw - (idY * frameH);

        g.drawImage(frame, realXdraw, realYdraw, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawFrameInRect(Graphics g, int xDraw, int yDraw, int nbX, int nbY, int idX, int idY, Image frame, int clipW, int clipH)
    {
        // si frame hors ecran (ou se trouve la partie negative)
        int frameW = frame.getWidth() / nbX, frameH = frame.getHeight() / nbY;

        // A negative xDraw trims the clip to the visible part of one cell. Otherwise the caller's
        // clipW and clipH are used as given; yDraw is not trimmed.
        if (xDraw < 0)
        {
            g.setClip(0, yDraw, frameW + xDraw, frameH);
        }
        else
        {
            g.setClip(xDraw, yDraw, clipW, clipH);
        }

        // draw
        int realXdraw = xDraw - (idX * frameW);
        int realYdraw = yDraw - (idY * frameH);

        g.drawImage(frame, realXdraw, realYdraw, Graphics.TOP | Graphics.LEFT);
    }

    // Draw the Text
    public static void drawText(Graphics g, String text, int x, int y, int l, boolean shadow)
    {

        // MIDP text anchors do not accept VCENTER, so it is swapped for TOP with y raised by half
        // the font height; with a 12-pixel font and y=100, the text is drawn TOP-anchored at 94.
        if ((l & Graphics.VCENTER) != 0)
        {
            l ^= Graphics.VCENTER;
            l |= Graphics.TOP;
            y -= g.getFont().getHeight() / 2;
        }

        // A black copy offset one pixel right and down is drawn first. The colour is restored
        // afterwards so the main text keeps the caller's colour. Both copies move with shakeY.
        if (shadow)
        {
            int prevClr = g.getColor();
            g.setColor(0x00);
            g.drawString(text, x + 1, y + shakeY + 1, l);
            g.setColor(prevClr);
        }
        g.drawString(text, x, y + shakeY, l);
    }

    // Abstract methods we need in child classes
    public abstract String getRecordName();

    /**
     * Receives the whole shared buffer, not just the stored record's length, so the format must
     * tell where its own data ends.
     */
    public abstract boolean parseData(byte[] data);

    public abstract byte[] buildData();

    public abstract void onDataDeleted();

    // private use
    private void loadRecord()
    {
        // Reads only the first record, into the shared pack buffer. currentPacknum is set to -1
        // because that buffer no longer holds a pack. Any error is ignored.
        try
        {
            if (recStore.getNumRecords() > 0)
            {
                currentPacknum = -1;
                RecordEnumeration recEnm = recStore.enumerateRecords(null, null, false);
                if (recEnm.hasNextElement())
                {
                    int id = recEnm.nextRecordId();

                    recStore.getRecord(id, data, 0);

                    // we have a data from the saved game , lets parse it
                    if (!parseData(data))
                    {
                        System.out.println("Something was wrong with the data");
                    }
                }
            }
        }
        catch (Exception ex)
        {}
    }

    // private use
    private void saveRecord()
    {
        // build the data to save
        byte[] data = buildData();

        // write data to the it
        try
        {
            // The save always lives in one record: the first existing one is overwritten, or a new
            // one is added when the store is empty. Errors are ignored.
            if (recStore.getNumRecords() > 0)
            {
                RecordEnumeration recEnm = recStore.enumerateRecords(null, null, false);
                if (recEnm.hasNextElement())
                {
                    int id = recEnm.nextRecordId();
                    recStore.setRecord(id, data, 0, data.length);
                }
            }
            else
            {
                recStore.addRecord(data, 0, data.length);
            }
        }
        catch (Exception ex)
        {}
    }

    // call from other clase
    public synchronized boolean loadGame()
    {
        // openStore(false) fails when no store exists yet, which leaves recStore null. A true
        // result only means the store opened, not that a record was found or parsed.
        openStore(false);
        if (recStore != null)
        {
            loadRecord();
            closeStore();
            return true;
        }
        return false;
    }

    // call from other clase
    public synchronized void saveGame()
    {
        // Creates the store on first save.
        openStore(true);
        if (recStore != null)
        {
            saveRecord();
            closeStore();
        }
    }

    /**
     * recStore is assigned on both paths, so a reference left from an earlier close never passes
     * the null checks in loadGame and saveGame.
     */
    public boolean openStore(boolean create)
    {
        try
        {
            recStore = RecordStore.openRecordStore(getRecordName(), create);
            return true;
        }
        catch (Exception ex)
        {
            recStore = null;
            return false;
        }
    }

    /**
     * Errors, including a null recStore, are ignored.
     */
    public static void closeStore()
    {
        try
        {
            recStore.closeRecordStore();
        }
        catch (Exception ex)
        {}
    }

    public void deleteStore()
    {
        try
        {
            RecordStore.deleteRecordStore(getRecordName());
            // Only reached when the delete succeeded, since an exception skips it.
            onDataDeleted();
        }
        catch (Exception ex)
        {}
    }

    public void onStart()
    {}

    public void onHide()
    {}

    public static void vibrate(int dur)
    {
        try
        {
            // Any exception from the device call is ignored.
            DeviceControl.startVibra(50, 2000L);
        }
        catch (Exception ex)
        {}
    }
    
    /**
     * Load a pack file into the data buffer, from the cache when available.
     */
    public void loadPak(int fileNB)
    {
        InputStream is = null;
        // The whole pack is loaded, not just the resource's slice; callers then index data with
        // the table offset.
        int originalPackNum = resourceTable[fileNB * 3 + 0];
        short packLen = packLengths[originalPackNum];

        // On a cache hit the cached copy is copied into the shared buffer, because callers always
        // read from data.
        byte[] inMem = (byte[])packs.get(new Integer(originalPackNum));
        if (inMem == null)
        {
            String sfileSRC = "/pak" + originalPackNum + ".dat";
            try
            {
                // A miss reads the file only when the buffer is not already marked as holding this
                // pack. This is why loadRecord and initGame reset currentPacknum to -1.
                if (currentPacknum != originalPackNum)
                {
                    currentPacknum = originalPackNum;
                    is = this.getClass().getResourceAsStream(sfileSRC);
                    DataInputStream packStream = new DataInputStream(is);
                    try
                    {
                        // Read errors are appended to errorLog; the buffer then keeps whatever was
                        // read, and that is what gets cached.
                        packStream.readFully(data, 0, packLen);
                    } catch (Exception e)
                    {
                        errorLog += "<E>readFully(); " + e.toString();
                    }
                    packStream.close();
                }
            } catch (Exception ex)
            {
                errorLog += "<E>" + ex.toString();
            }

            try
            {
                // A private copy is cached, because data is overwritten by the next pack load.
                byte[] tmp = new byte[packLen];
                System.arraycopy(data, 0, tmp, 0, packLen);
                packs.put(new Integer(originalPackNum), tmp);
            } catch (Exception et)
            {
                errorLog += "<<E>arraycopy1>" + et.toString();
            }
        }
        else
        {
            try
            {
                System.arraycopy(inMem, 0, data, 0, packLen);
            } catch (Exception et)
            {
                errorLog += "<<E>arraycopy2>" + et.toString();
            }
        }
        // Set on every path so later calls know which pack the buffer holds.
        currentPacknum = originalPackNum;
    }

    /**
     * Decodes the resource as big-endian 16-bit values into dest, size/2 of them, so an odd last
     * byte is dropped; dest needs at least that many slots.
     */
    public void readShorts(int fileNb, short[] dest)
    {
        loadPak(fileNb);
        int size = resourceTable[fileNb * 3 + 2];
        int startPos = resourceTable[fileNb * 3 + 1];
        for (int i = 0; i < size / 2; i++)
        {
            short hi = (short)(data[startPos + (i * 2)] << 8);
            // The 0xFF mask stops sign extension. For bytes 0x01 and 0xFF, hi is 0x0100 and low is
            // 0x00FF, giving 511 instead of -1.
            short low = (short)(data[startPos + (i * 2) + 1] & 0xFF);
            dest[i] = (short)(hi | low);
        }
    }

    /**
     * Draws val % (valMax + 1) and retries on 0, then subtracts 1, so results lie in 0..valMax-1.
     * For valMax=3, draws of 1, 2 and 3 give 0, 1 and 2. After ten draws of zero it returns 0.
     */
    public static int randomInt(int valMax)
    {
        int tryNum = 0;
        int rnd = 0;
        while (rnd == 0)
        {
            int val = random.nextInt();
            if (val < 0)
                val = -val;
            rnd = val % (valMax + 1);
            if (++tryNum == 10)
            {
                return 0;
            }
        }
        return rnd - 1;
    }

    public void showStrings(int id_text, int width)
    {
        showStringArray(id_text, width, true);
    }

    /**
     * With addEndl set, each loaded string becomes its own line; without it, the strings are
     * joined and wrapped as one paragraph.
     */
    public void showStringArray(int id_text, int width, boolean addEndl)
    {
        String[] stringArray = loadStrings(id_text);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < stringArray.length; i++)
        {
            if (addEndl)
            {
                b.append(stringArray[i] + "\n");
            }
            else
            {
                b.append(stringArray[i]);
            }
        }
        initTextLines(b.toString(), width);
    }

    /**
     * Replaces the previous line list and scroll position before wrapping, so the result holds
     * only the new text.
     */
    public static void initTextLines(String str, int width)
    {
        texts = new Vector();
        textScrollY = 0;
        wrapText(str, width);
    }

    /**
     * Splits t into lines no wider than w using the static font, which must be set beforehand;
     * otherwise the exception is swallowed and texts stays partial. Carriage returns are skipped,
     * and spaces at a line start are dropped.
     */
    public static void wrapText(String t, int w)
    {
        StringBuffer sbuff = new StringBuffer();
        int len = t.length(), tLen = 0, lastSpace = 0;
        char c = 0;
        char[] tab = t.toCharArray();

        try
        {
            for (int i = 0; i < len; i++)
            {

                c = tab[i];

                // on ne prend pas le \r
                if (c == '\r')
                    continue;

                // Each newline ends a line; an empty line is stored as a single space so it still
                // takes up a row.
                if (c == '\n')
                {
                    if (sbuff.length() > 0)
                        texts.addElement(sbuff.toString());
                    else
                        texts.addElement(new String(" "));

                    sbuff = new StringBuffer();
                    continue;
                }
                tLen = sbuff.length();
                // si une ligne ou plus on evite de prendre un espace en debut
                if (tLen == 0 && c == ' ')
                    continue;

                sbuff.append(c);

                // Width is only measured from the seventh character in the buffer, so shorter
                // fragments never wrap.
                if (tLen < 6)
                {
                    continue;
                }

                String s1 = sbuff.toString();
                if (font.stringWidth(s1) >= w)
                {
                    lastSpace = s1.lastIndexOf(' ');

                    // Breaks at the last space after position 0. For example, "hello wor" at full
                    // width emits "hello" and keeps "wor", because the space is deleted along with
                    // the emitted text.
                    if (lastSpace > 0)
                    {
                        texts.addElement(s1.substring(0, lastSpace));
                        lastSpace += 1;
                    }
                    else
                    {
                        // With no usable space, the whole buffer, including the character that
                        // overflowed, is emitted with a hyphen and the buffer is cleared.
                        lastSpace = sbuff.length();
                        texts.addElement(s1 + "-");
                    }

                    sbuff.delete(0, lastSpace);
                }
            }
            // Whatever text remains after the last break becomes the final line.
            if (sbuff.length() > 0)
                texts.addElement(sbuff.toString());
            sbuff = null;

        } catch (Exception err)
        {}
        tab = null;
    }
}

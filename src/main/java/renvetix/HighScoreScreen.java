/*
 * Shows an online high-score table that a worker thread fetches over HTTP and the game loop draws.
 * The screen starts in STATE_LINE with a download prompt. The download key switches to
 * STATE_LOADING and starts run(), which posts the game id, turns the reply into up to ten numbered
 * lines in scoreLines and sets lineCount to 10 when it finishes. paint watches lineCount to swap
 * the loading box for the table, and any failure moves state to STATE_ERROR with its message in
 * scoreLines[0]. The key handler sets cancelled, and run clears workerThread when it ends; these
 * two fields are shared between the threads.
 */
package renvetix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameController;
import unnamed.Screen;
import unnamed.ScreenSize;
import unnamed.TextUtil;

public final class HighScoreScreen
implements Runnable, Screen
{
    /**
     * paint detects an error with state >= STATE_ERROR, so the two other states must stay
     * negative.
     */
    private static final int STATE_LINE = -2;
    private static final int STATE_LOADING = -1;
    private static final int STATE_ERROR = 0;

    /**
     * Index of the first score line drawn. keyPressed keeps scrollOffset + visibleLines at or
     * below 10.
     */
    private int scrollOffset;
    /**
     * Error text wrapped to the screen width. It is built on the first paint after an error and
     * set back to null before each new download.
     */
    private Vector wrappedLines;
    private String[] scoreLines;
    private int lineHeight;
    private int visibleLines;
    private int state;
    private Thread workerThread;
    private String gameId;
    /**
     * Count of lines stored so far. The value 10 also signals that the download has finished.
     */
    private int lineCount;
    /**
     * volatile because the key handler writes it on the UI thread while run polls it on the worker
     * thread.
     */
    private volatile boolean cancelled;

    public HighScoreScreen()
    {
        cancelled = false;
        state = STATE_LINE;
        scoreLines = new String[10];
        lineHeight = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL).getHeight();
        // Counts the rows that fit below the top area with 5 pixels between rows. For a 208-pixel
        // screen and a 15-pixel font, (208 - 50) / 20 gives 7.
        visibleLines =  (ScreenSize.screenHeight - 50) / (lineHeight + 5);
        gameId = readGameId();
        
        // Uses the application property when the game id record store is missing or unreadable.
        if (gameId == null)
        {
            gameId = GameController.instance.midlet.getAppProperty("gameId");
        }
        
        // Capped at the ten-slot array so that paint never reads past scoreLines[9].
        if (visibleLines > 10)
        {
            visibleLines = 10;
        }
    }
    
    public void run()
    {
        String errorString = null;
        Connection connection = null;
        InputStream is = null;
        
        try
        {
            try
            {
                String trackingUrl = "http://scores.example/Phone/topscores.asp";
                String parameters = "gameid=" + gameId;
                
                // Open connection
                connection = Connector.open(trackingUrl, Connector.READ_WRITE);
                // Only HttpConnection is supported, so any other connection type ends in the
                // ClassCastException handled below.
                HttpConnection httpConnection = (HttpConnection) connection;
                httpConnection.setRequestMethod(HttpConnection.POST);
                httpConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                
                OutputStream os = httpConnection.openDataOutputStream();
                
                // Cancellation is checked before sending, before reading and for every character,
                // so a stop press takes effect at the next check and does not interrupt a call
                // that is already blocked.
                if (cancelled)
                {
                    throw( new IOException( "Canceled by user." ) );
                }
                
                // Send request data
                os.write(parameters.getBytes());
                os.close();
                is = httpConnection.openInputStream();

                InputStreamReader isr = new InputStreamReader(is);
                StringBuffer sb = new StringBuffer();
                String name = null;
                String score = null;
                int nr = 0;
                int data;
                
                if (cancelled)
                {
                    throw( new IOException( "Canceled by user." ) );
                }
                
                if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK)
                {
                    // Read response
                    while ((data = isr.read()) != -1)
                    {
                        if (cancelled)
                        {
                            throw( new IOException( "Canceled by user." ) );
                        }
                        
                        char c = (char) data;
                        // The reply alternates name lines and score lines. As the first entry, the
                        // name ann with score 500 becomes 1) ann.......500, where seven dots pad
                        // the three-letter name to ten characters.
                        if (c == '\n')
                        {
                            if (name == null)
                            {
                                name = sb.toString().trim();
                            }
                            else
                            {
                                StringBuffer line = new StringBuffer();
                                score = sb.toString().trim();

                                line.append(nr+1).append(") ").append(name);

                                // Pad the name with dots
                                for (int l = name.length(); l < 10; l++)
                                {
                                    line.append('.');
                                }

                                line.append(score);
                    
                                name = null;
                                nr++;
                    
                                // Entries after the tenth are still read and numbered but are not
                                // stored.
                                if (lineCount < 10)
                                {
                                    scoreLines[lineCount++] = line.toString();
                                }
                            }
                            // The buffer is only emptied on a newline, so text after the last
                            // newline is dropped, and so is a name that has no score line after
                            // it.
                            sb = new StringBuffer();
                        }
                        else
                        {
                            sb.append(c);
                        }
                    }
                    lineCount = 10; // the table is complete: the lines not sent stay empty
                }
                else
                {
                    // errorString is also set here, so finally repeats the same state and line-0
                    // assignments.
                    errorString = "Downloading high scores failed: " + httpConnection.getResponseMessage();
                    state = STATE_ERROR;
                    scoreLines[0] = errorString;
                }
            }
            catch( SecurityException se )
            {
                // Raised when the platform refuses network permission.
                errorString = "Please allow network access to view high scores";
            }
            catch (IOException ioe)
            {
                // A user cancel also arrives here, with the message Canceled by user. as its text.
                errorString = "Downloading high scores failed: " + ioe.getMessage();
            }
            catch (ClassCastException ex)
            {
                errorString = "HTTP connection cannot be created.";
            }
        }
        finally
        {
            // Cleared first so that the download key can start a new thread once this one has
            // ended.
            workerThread = null;
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (Exception e)
                {
                }
            }
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (Exception e)
                {
                }
            }
            if (errorString != null)
            {
                state = STATE_ERROR;
                scoreLines[0] = errorString;
            }
        }
    }
    
    private static String readGameId()
    {
        RecordStore store = null;
        
        try
        {
            // Open the store if it exists
            store = RecordStore.openRecordStore("hovrgameid", false);
            
            // Opening with false throws RecordStoreNotFoundException, a subclass of
            // RecordStoreException, when the store is absent, so that case reaches the catch and
            // returns null.
            if (store != null)
            {
                // Record 1 is decoded with the platform's default encoding.
                return new String(store.getRecord(1));
            }
            else
            {
                return null;
            }
        }
        catch (RecordStoreException e)
        {
            return null;
        }
        finally
        {
            if (store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch (RecordStoreException e)
                {
                }
        }
    }
    
    public void update(long l)
    {
    }
    
    public void paint(Graphics g)
    {
        // The whole screen is cleared to black each frame before one of the state branches draws
        // over it.
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        
        if (state == STATE_LINE)
        {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
            g.setColor(0xAAAAAA);
            g.fillRect(0, 39, ScreenSize.screenWidth, lineHeight + 2);
            g.setColor(0xFFFFFF);
            g.drawString("Online", 5, 40, Graphics.LEFT | Graphics.TOP);
            g.drawString("DownLoad",0 , ScreenSize.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("Back",ScreenSize.screenWidth , ScreenSize.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            g.setColor(0xFDC501);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE));
            g.drawString("HighScore", ScreenSize.halfWidth, 5, Graphics.HCENTER | Graphics.TOP);
        }

        if (state == STATE_LOADING)
        {

            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
            
            // Until run sets lineCount to 10, this branch shows the loading box with a stop label.
            // After that it draws visibleLines rows starting at scrollOffset and skips empty
            // slots.
            if (lineCount==10)
            {
                g.setColor(0xFFFFFF);
                
                for (int i = 0; i < visibleLines; i++)
                {
                    if (scoreLines[scrollOffset + i] != null)
                    {
                        // Row i is drawn at y = 40 + (lineHeight + 5) * i, the same spacing the
                        // constructor uses to compute visibleLines.
                        g.drawString(scoreLines[scrollOffset + i], 5, 40 + (lineHeight + 5) * i, Graphics.LEFT | Graphics.TOP);
                    }
                }

                g.setColor(0xFFFFFF);
                g.drawString("Back",ScreenSize.screenWidth , ScreenSize.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                g.setColor(0xFDC501);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE));
                g.drawString("HighScore", ScreenSize.halfWidth, 5, Graphics.HCENTER | Graphics.TOP);
            }
            else
            {
                g.setColor(0);
                g.fillRect(10, ScreenSize.screenHeight / 2 - (lineHeight / 2 + 3), ScreenSize.screenWidth - 20, (lineHeight + 6));
                g.setColor(126, 183, 221);
                g.drawRect(10, ScreenSize.screenHeight / 2 - (lineHeight / 2 + 3), ScreenSize.screenWidth - 20, (lineHeight + 6));
                g.setColor(0xFFFFFF);
                g.drawString("loading...", ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2 - (lineHeight / 2 + 3) + 3, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xFFFFFF);
                g.drawString("stop",ScreenSize.screenWidth , ScreenSize.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            }


        }

        if (state >= STATE_ERROR)
        {
            g.setColor(0xFFFFFF);
            
            // The message is wrapped once per error, and the cached lines are drawn starting a
            // third of the way down the screen.
            if (wrappedLines == null)
            {
                wrappedLines = TextUtil.wrapText(scoreLines[0], Font.getDefaultFont(), ScreenSize.screenWidth, " ");
            }
            
            for (int i = 0; i < wrappedLines.size(); i++)
            {
                g.drawString((String) wrappedLines.elementAt(i), 0, ScreenSize.screenHeight / 3 + (lineHeight + 5) * i, Graphics.LEFT | Graphics.TOP);
            }

            g.drawString("Back",ScreenSize.screenWidth , ScreenSize.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
    
    public void keyPressed(int keyCode)
    {
        switch(keyCode) {
            case -21:
            case -203:
            case 21:
            case 7:
            case -7:

            // Keys in this group act as Back. While a download is still running they only request
            // cancellation; otherwise they return to the menu.
            if (state == STATE_LOADING && lineCount != 10) {
                    this.cancelled = true;

            }
            else
            {
            GameController.instance.setState(GameController.MENU);
            }

            break;
            case -20:
            case 20:
            case -202:
            case 6:
            case -6:
                // Keys in this group start a download unless the table or the loading box is
                // already showing. state changes first, and the fields are reset and a thread
                // started only when no worker thread is alive.
                if (state != STATE_LOADING)
                {
                    state = STATE_LOADING;
                    if (workerThread == null)
                    {
                        cancelled = false;
                        lineCount = 0;
                        scoreLines = new String[10];
                        wrappedLines = null;
                        workerThread = new Thread(this);
                        workerThread.start();
                    }
                }
            break;
            default:
                // Any other key scrolls the table by its game action.
                switch(GameController.canvas.getGameAction(keyCode)) {
                    case Canvas.UP:
                        if (scrollOffset > 0)
                        {
                            scrollOffset--;
                        }
                        break;
                    case Canvas.DOWN:
                        // With visibleLines at 7, scrollOffset stops at 3, so the last row drawn
                        // is scoreLines[9].
                        if (scrollOffset + visibleLines < 10)
                        {
                            scrollOffset++;
                        }
                        break;
                }
            break;
        }

    }
    
    public void keyReleased()
    {
    }
    
    public void keyRepeated()
    {
    }
    
    public void hideNotify()
    {
    }
}

/*
 * Lets the player switch sound and vibration on or off and saves the choice to record 1 of the
 * shared save store. initOptions must run first. It loads the option texts, draws a bordered
 * background into an off-screen image and sets each option from the stored [sound][vibrate]
 * fields. keyPressed only raises flags, and update consumes them once per frame to move the cursor
 * or toggle the selected option. When the player leaves, keyPressed writes the current choices
 * back, copies them to the running GameScreen if one was given, and returns to the menu.
 */
package renvetix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameController;
import unnamed.PropertyFile;
import unnamed.RecordStoreHelper;
import unnamed.Screen;
import unnamed.ScreenSize;
import unnamed.TextUtil;

public final
class OptionScreen
implements Screen
{
    /**
     * Index 0 holds the on text and index 1 the off text, matching the 0 and 1 stored in record 1.
     */
    private final String[] soundOptionTexts = new String[2];
    private final String[] vibrateOptionTexts = new String[2];

    /**
     * One-shot input flags that keyPressed sets and the end of every update clears.
     */
    private boolean upPressed;
    private boolean downPressed;
    private boolean selectPressed;

    private int cursorIndex;
    private String[] optionValues;
    /**
     * Index of the option chosen this frame, or -1 when none is pending.
     */
    private int pressedItem;

    /**
     * Holds the static background, drawn once in initOptions and copied to the screen by paint. An
     * image that already exists is reused if initOptions runs again.
     */
    private Image backBuffer;
    private Graphics backGraphics;

    private GameController owner;
    private RecordStoreHelper saveStore ;
    private PropertyFile gameProperties;
    private GameScreen gameScreen;

    public void initOptions(RecordStoreHelper saveStore, PropertyFile gameProperties, GameScreen gameScreen)
    {
        this.saveStore = saveStore;
        this.gameProperties = gameProperties;
        // A null argument leaves any earlier gameScreen in place.
        if(gameScreen != null)
        this.gameScreen = gameScreen;

        soundOptionTexts[0] = gameProperties.getProperty("MyOption.soundOn");
        soundOptionTexts[1] = gameProperties.getProperty("MyOption.soundOff");
        vibrateOptionTexts[0] = gameProperties.getProperty("MyOption.vibrateOn");
        vibrateOptionTexts[1] = gameProperties.getProperty("MyOption.vibrateOff");

        cursorIndex = 0;

        if(backBuffer == null)
            backBuffer = Image.createImage(ScreenSize.screenWidth, ScreenSize.screenHeight);

        backGraphics = backBuffer.getGraphics();

        backGraphics.setColor(0);
        backGraphics.fillRect(0,0,ScreenSize.screenWidth, ScreenSize.screenHeight);

        //Draw border
        
        backGraphics.setColor(255);
        // Four nested rectangles, each inset one more pixel, form a four-pixel border in colour
        // 255, which is blue.
        for (int i = 0; i < 4; i++)
        {
            backGraphics.drawRect(
                i,
                i,
                ScreenSize.screenWidth-(i<<1),
                ScreenSize.screenHeight-(i<<1));
        }

        pressedItem = -1;

        optionValues = new String[2];

        selectPressed = false;
        downPressed = false;
        upPressed = false;
        owner = GameController.instance;

        // Starts from the on texts, which are then overwritten from the store.
        optionValues[0] = soundOptionTexts[0];
        optionValues[1] = vibrateOptionTexts[0];

                //Set parameter for sound/vibrate from the database
        byte[] byteValues = saveStore.readRecord(1);
        String stringValues = new String(byteValues,0,byteValues.length);
        {
            // Each field indexes a two-entry text array, so it must parse to 0 or 1. For example,
            // [0][1] gives sound on and vibration off.
            int soundState = Integer.parseInt(TextUtil.getBracketed(stringValues,1));
            int vibrateState = Integer.parseInt(TextUtil.getBracketed(stringValues,2));
            optionValues[0] = soundOptionTexts[soundState];
            optionValues[1] = vibrateOptionTexts[vibrateState];
        }
    }

    public void update(long l)
    {
        if(pressedItem < 0)
        {
            if(upPressed)
            {
                // The cursor wraps at both ends: with two options, up from 0 goes to 1 and down
                // from 1 goes to 0.
                if(cursorIndex <= 0)
                    cursorIndex = optionValues.length - 1;
                else
                    cursorIndex--;
            }
            if(downPressed)
            {
                if(cursorIndex >= optionValues.length - 1)
                    cursorIndex = 0;
                else
                    cursorIndex++;
            }
            if(selectPressed)
                pressedItem = cursorIndex;
        }
        // The flags are cleared even while a selection is pending, so each key press counts for
        // one frame only.
        selectPressed = false;
        downPressed = false;
        upPressed = false;
        switch(pressedItem)
        {
            //turn the sound option on/off
            case 0:
                pressedItem = -1;
                // The comparison is by reference, which works because optionValues entries are
                // always taken from the two text arrays.
                optionValues[0] = optionValues[0] == soundOptionTexts[0] ? soundOptionTexts[1] : soundOptionTexts[0];
                break;
            //turn the vibrate option on/off
            case 1:
                pressedItem = -1;
                optionValues[1] = optionValues[1] == vibrateOptionTexts[0] ? vibrateOptionTexts[1] : vibrateOptionTexts[0];
                break;
        }
    }


    public void paint(Graphics g)
    {
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFDC501);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE));
        g.drawString(gameProperties.getProperty("MyOption.set"), ScreenSize.halfWidth, 5, Graphics.HCENTER | Graphics.TOP);
        
        TextUtil.drawShadowText(g, gameProperties.getProperty("MyOption.back"), ScreenSize.screenWidth-5, ScreenSize.screenHeight-5, Graphics.RIGHT | Graphics.BOTTOM, 0xFDC501, 0x55C501);
        TextUtil.drawShadowText(g, gameProperties.getProperty("MyOption.set"), 8, ScreenSize.screenHeight-5, Graphics.LEFT | Graphics.BOTTOM, 0xFDC501, 0x55C501);
        
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));
        // Row spacing is a fifth of three quarters of the screen height. On a 320-pixel screen it
        // is 48, which places the two rows at y 70 and 118.
        final int spacing = ScreenSize.screenHeight*3/4/5;
        for(int j = 0; j < optionValues.length; j++)
        {
            int textColor = 0xFDC501;
            // The row under the cursor is drawn in red.
            if(j == cursorIndex)
            {
            textColor = 0xFF0000;
            }
            TextUtil.drawShadowText(g, optionValues[j], ScreenSize.halfWidth, ScreenSize.screenHeight/4+spacing*j-10, Graphics.HCENTER | Graphics.TOP, textColor, 0x55C501);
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
            {

                // On texts map to 0 and off texts to 1, the same encoding GameController reads
                // from record 1.
                String soundStateStr = optionValues[0].equals(soundOptionTexts[0])?"0":"1";
                String vibrateStateStr = optionValues[1].equals(vibrateOptionTexts[0])?"0":"1";

                if (optionValues[0].equals(soundOptionTexts[0]))
                {
                    if (gameScreen != null)
                    {
                        gameScreen.soundOn = true;
                    }
                }
                else
                {
                    if (gameScreen != null)
                    {
                        gameScreen.soundOn = false;
                    }
                }
                if (optionValues[1].equals(vibrateOptionTexts[0]))
                {
                    if (gameScreen != null)
                    {
                        gameScreen.vibrateOn = true;
                    }
                }
                else
                {
                    if (gameScreen != null)
                    {
                        gameScreen.vibrateOn = false;
                    }
                }

                // Written as [sound][vibrate], for example [0][1] for sound on and vibration off.
                String musicAndSoundStr = "[" + soundStateStr + "][" + vibrateStateStr + "]";
                byte[] musicAndSound = musicAndSoundStr.getBytes();
                saveStore.writeRecord(1, musicAndSound , 0, musicAndSound.length);

                this.owner.setState(GameController.MENU);
            }
            break;
            case -20:
            case 20:
            case -202:
            case 6:
            case -6: 
            selectPressed=true;
        }
        // This switch runs for every key, including those handled above, so a key that also maps
        // to a game action sets that action's flag as well.
        switch(GameController.canvas.getGameAction(keyCode))
        {
        //up or left
        case Canvas.UP:
        case Canvas.LEFT:
            upPressed = true;
            return;
        //right or down
        case Canvas.RIGHT:
        case Canvas.DOWN:
            downPressed = true;
            return;
        //fire
        case Canvas.FIRE:
            selectPressed = true;
            return;

        default:
            return;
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

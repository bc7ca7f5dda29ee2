import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing and text helpers over the shared GameCanvas.graphics context, plus a number code
 * converter, random numbers and the clock. The drawing helpers set the clip themselves, because
 * fillRect and the image helpers leave it shrunk to the area just drawn. The full-screen fade
 * keeps one row of ARGB pixels in rowPixels: startShadow fills it, each stepShadow call moves its
 * alpha toward the target and repaints every screen row from it, and isShadowActive frees the row
 * once the fade has stopped. wrapText relies on measureLine to cut text into lines that fit a
 * width.
 */
public final class ScreenUtil
{
    /**
     * Height of the small system font, set by the static block.
     */
    public static int fontHeight;

    /**
     * This runs on first use of the class, so GameCanvas.graphics must already be set.
     */
    static
    {
        GameCanvas.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        fontHeight = GameCanvas.graphics.getFont().getHeight();
    }

    /**
     * Digit alphabet for convertCode: a character's index is its value, which gives base 33. 'M'
     * is absent from the alphabet and serves only as padding.
     */
    public static char[] charset = new char[]
    {
        '1',
        '7',
        '2',
        '5',
        '4',
        '6',
        '8',
        '9',
        '3',
        'N',
    'P',
    'B',
    'C',
    'D',
    'E',
    'F',
    'G',
    'H',
    'I',
    'J',
    'K',
    'Q',
    'R',
    'S',
    'T',
    'U',
    'V',
    'W',
    'X',
    'Y',
    'Z',
    'A',
    'L'};
    public static int counter = 0;

    // Mode 10 decodes a charset code (leading 'M' padding stripped) to a decimal string;
    // any other mode encodes a decimal string as a code padded with 'M' to six characters.
    public static final String convertCode(String code, int mode)
    {
        String result = "";
        int nextChar = 0;
        long position;
        // num collects the decoded value, and position is the power of 33 for the current digit;
        // both start at 0.
        long num = position = nextChar;

        if (mode == 10)
        {
            int len = code.length();

            for (int k = 0; k < len; ++k)
            {
                if (code.substring(0, 1).equals("M"))
                {
                    code = code.substring(1, code.length());
                }
            }

            nextChar = code.length() - 1;

            for (; nextChar >= 0; --nextChar)
            {
                char c = code.charAt(nextChar);
                int byteValue = 0;

                // A character missing from charset counts as 0.
                for (int j = 0; j < charset.length; ++j)
                {
                    if (c == charset[j])
                    {
                        byteValue = j;
                        break;
                    }
                }

                long k = 1L;

                // k becomes 33 to the power of position, so the rightmost character has weight 1.
                // For "M72", '2' is index 2 and '7' is index 1, giving 1*33 + 2 = 35.
                for (int j = 0; j < position; ++j)
                {
                    k *= charset.length;
                }

                num += k * byteValue;
                ++position;
            }

            result = "" + num;
        }
        else
        {
            num = Long.parseLong(code);
            int base = charset.length;
            String nextDigit;
            int digitIndex;

            // Collects base-33 digits least significant first; they are reversed below. Encoding
            // 35 takes remainder 2 ('2') and leaves 1 ('7'), which reverses to "72" and is padded
            // to "MMMM72".
            for (nextDigit = new String(); num >= base; num /= base)
            {
                long remainder = num % base;
                digitIndex = Integer.parseInt(String.valueOf(remainder));
                nextDigit = nextDigit + charset[digitIndex];
            }

            digitIndex = Integer.parseInt(String.valueOf(num));
            code = nextDigit + charset[digitIndex];

            for (digitIndex = 0; digitIndex < code.length(); ++digitIndex)
            {
                result = result + code.charAt(code.length() - 1 - digitIndex);
            }

            int resultLength = result.length();

            for (digitIndex = 0; digitIndex < 6 - resultLength; ++digitIndex)
            {
                result = "M" + result;
            }
        }

        return result;
    }
    
    public static final void log(String message)
    {
        System.out.println(message);
    }
    
    public static final void logInt(int integer)
    {
        System.out.println(integer);
    }

    /**
     * Fade state: shadowCurrent is the alpha now shown, and it moves by shadowStep on each
     * stepShadow call until it reaches shadowTarget.
     */
    public static int shadowLevel;
    public static int shadowTarget;
    public static int shadowCurrent;
    public static int shadowStep;
    public static boolean shadowActive = false;
    /**
     * One screen-wide row of ARGB pixels; every screen row is painted from this same array.
     */
    public static int[] rowPixels;
    public static Random rand = new Random();

    public static final void setScreenAlpha(int rgb, int level)
    {
        if (rowPixels == null)
        {
            rowPixels = new int[GameCanvas.screenWidth];
        }

        for (int j = 0; j < rowPixels.length; ++j)
        {
            rowPixels[j] = rgb;
            // Keeps the colour's low 24 bits and puts level in the alpha byte, so level 128 gives
            // alpha 0x80.
            rowPixels[j] = level << 24 | rowPixels[j] & 16777215;
        }
    }

    public static final void drawScreenBuffer()
    {
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Needs rowPixels filled by setScreenAlpha or startShadow, since isShadowActive may have
        // set it to null. Each drawRGB call blends one row over the screen, so the loop covers the
        // full screen.
        for (int i = 0; i < GameCanvas.screenHeight; ++i)
        {
            GameCanvas.graphics.drawRGB(rowPixels, 0, GameCanvas.screenWidth, 0, i, GameCanvas.screenWidth, 1, true);
        }
    }

    public static final void startShadow(int rgb, int level, int step)
    {
        try
        {
            shadowActive = true;

            if (rowPixels == null)
            {
                rowPixels = new int[GameCanvas.screenWidth];
            }

            for (int j = 0; j < rowPixels.length; ++j)
            {
                // Only the colour matters here, because stepShadow overwrites the alpha byte on
                // each step.
                rowPixels[j] = rgb;
            }

            shadowLevel = level;
            shadowCurrent = shadowLevel;
            // The fade runs from level toward 255-level. Starting above that target forces a
            // negative step, so 255 fades toward 0. The step is doubled. For example, level 0 with
            // step 5 adds 10 per stepShadow call.
            shadowTarget = 255 - shadowLevel;

            if (shadowLevel > shadowTarget && step > 0)
            {
                step = 0 - step;
            }

            shadowStep = step * 2;
        }
        catch (Exception e)
        {
            System.out.println("F.setShadow() ERROR ");
        }
    }

    public static final void stopShadow()
    {
        shadowActive = false;
    }

    public static final boolean isShadowActive()
    {
        // After a fade ends, the first check frees the pixel row, so a later drawScreenBuffer
        // needs setScreenAlpha first.
        if (!shadowActive)
        {
            rowPixels = null;
            System.gc();
        }

        return shadowActive;
    }

    public static final void stepShadow()
    {
        // Any exception, such as one from a rowPixels freed by isShadowActive, is only printed.
        try
        {
            // Level 0 with step 5 gives a step of 10, reaching 250 after 25 calls and clamping to
            // 255 on the 26th. With step 0 and a level of 127 or less, the fade ends on its first
            // call.
            shadowCurrent += shadowStep;

            if (shadowStep > 0 && shadowCurrent >= shadowTarget || shadowStep <= 0 && shadowCurrent <= shadowTarget)
            {
                // The fade ends once it reaches or passes the target. Clamping keeps the value
                // within one byte before it is shifted into the alpha bits.
                shadowCurrent = shadowTarget;
                shadowActive = false;
            }

            for (int j = 0; j < rowPixels.length; ++j)
            {
                rowPixels[j] = shadowCurrent << 24 | rowPixels[j] & 16777215;
            }

            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            for (int i = 0; i < GameCanvas.screenHeight; ++i)
            {
                GameCanvas.graphics.drawRGB(rowPixels, 0, GameCanvas.screenWidth, 0, i, GameCanvas.screenWidth, 1, true);
            }
        }
        catch (Exception e)
        {
            System.out.println("F.ScreenShadow() ERROR ");
        }
    }

    public static final void fillRect(int x, int y, int width, int height, int color)
    {
        // A negative size flips the rectangle to the other side of the point: x 10 with width -4
        // becomes x 6 with width 4.
        if (width < 0)
        {
            x += width;
            width = -width;
        }

        if (height < 0)
        {
            y += height;
            height = -height;
        }

        GameCanvas.graphics.setClip(x, y, width, height);
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.fillRect(x, y, width, height);
    }

    public static final String[] wrapText(String text, int screenWidth, boolean ngon)
    {
        int counter = 0;

        Vector vec = new Vector();
        // Sets the same small font that drawText uses, so measured widths match the drawn text.
        GameCanvas.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // Each pass cuts off the length that measureLine returns, and a 0 means the rest fits,
        // which ends the loop. Breaks fall at the exact character that overflows, since word
        // splitting is off. ngon measures each character by the font height instead of its width.
        for (; (counter = measureLine(text, GameCanvas.graphics.getFont(), screenWidth, false, ngon)) != 0; text = text.substring(counter, text.length()))
        {
            String line;

            // The counted length includes a newline that ended the line, and that newline is
            // dropped here.
            if (text.charAt(counter - 1) == '\n')
            {
                line = text.substring(0, counter - 1);
            }
            else
            {
                line = text.substring(0, counter);
            }

            vec.addElement(line);
        }

        // The remainder is always added as the last line, so the array holds at least one string.
        vec.addElement(text);

        if (vec.size() > 0)
        {
            String[] erg = new String[vec.size()];

            for (int i = 0; i < vec.size(); ++i)
            {
                erg[i] = (String)vec.elementAt(i);
            }

            return erg;
        }
        else
        {
            return null;
        }
    }

    // Returns the length of the first line that fits into likeWidth, or 0 if the whole text fits.
    public static final int measureLine(String text, Font f, int likeWidth, boolean possibleSplit, boolean isStartCalc)
    {
        int range = 0;
        int linesize = 0;

        for (int i = 0; i < text.length(); ++i)
        {
            // A newline ends the line and is counted in the returned length: at index 0 that gives
            // 1; elsewhere range is i-1, so the result is i+1.
            if (text.charAt(i) == '\n')
            {
                if (i == 0)
                {
                    return range + 1;
                }

                return range + 2;
            }

            if (isStartCalc)
            {
                linesize += f.getHeight();
            }
            else
            {
                linesize += f.charWidth(text.charAt(i));
            }
            
            // On overflow, range is the last index that fitted, so the result is how many
            // characters fit. With width 20 and 6-pixel characters, the fourth character overflows
            // and 3 is returned. A first character wider than the limit still returns 1, so
            // wrapText always advances.
            if (linesize > likeWidth)
            {
                // Word splitting moves the break back to the nearest character below '0' or at
                // least 128, such as a space, and keeps range if none is found.
                if (possibleSplit)
                {
                for (int j = range; j >= 0; --j)
                {
                    if (text.charAt(j) < '0' || text.charAt(j) >= 128)
                    {
                        range = j;
                        break;
                    }
                }
                }

                return range + 1;
            }

            range = i;
        }

        return 0;
    }

    /**
     * width and height are the second end point, because Graphics.drawLine takes two points. x is
     * kept at 1 or more, and the end x stays below the screen width.
     */
    public static final void drawLine(int x, int y, int width, int height, int color)
    {
        if (x <= 0)
        {
            x = 1;
        }

        if (width >= GameCanvas.screenWidth)
        {
            width = GameCanvas.screenWidth - 1;
        }

        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawLine(x, y, width, height);
    }

    /**
     * Clips to the destination rectangle and offsets the whole image so its source area lands
     * there. Only areas that start right of or below the screen are skipped.
     */
    public static final void drawImageClipped(Image image, int destX, int destY, int sourceX, int sourceY, int width, int height)
    {
        if (destX < GameCanvas.screenWidth && destY < GameCanvas.screenHeight)
        {
            GameCanvas.graphics.setClip(destX, destY, width, height);
            GameCanvas.graphics.drawImage(image, destX - sourceX, destY - sourceY, 0);
        }
    }

    public static final void drawSprite(MapImage image, int destX, int destY, int sourceX, int sourceY, int width, int height)
    {
        if (destX < GameCanvas.screenWidth && destY < GameCanvas.screenHeight)
        {
            GameCanvas.graphics.setClip(destX, destY, width, height);
            GameCanvas.graphics.drawImage(image.image, destX - sourceX, destY - sourceY, 0);
        }
    }

    public static final void drawText(int color, String text, int screenX, int screenY, int anchor)
    {
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        GameCanvas.graphics.drawString(text, screenX, screenY, anchor);
    }

    public static final void drawTextTopLeft(int color, String text, int screenX, int screenY)
    {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.drawString(text, screenX, screenY, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawNumber(MapImage charSheet, int number, int destX, int destY, int charColumn, int charRow, int charWidth, int charHeight)
    {
        // Negative numbers are drawn without a sign.
        if (number < 0)
        {
            number = 0 - number;
        }

        String numText = "" + number;

        for (int k = 0; k < numText.length(); ++k)
        {
            // Digits sit side by side in the sheet from charColumn, so digit d is taken from
            // charColumn + d * charWidth on charRow.
            drawImageClipped(charSheet.image, destX + k * charWidth, destY, charColumn + Character.digit(numText.charAt(k), 10) * charWidth, charRow, charWidth, charHeight);
        }
    }

    public static final void drawTextAt(String text, int x, int y, int color)
    {
        drawText(color, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final int randomInt(int modulo)
    {
        // One generator serves every call. The shift clears the sign bit, giving 0..modulo-1. A
        // modulo of 0 throws ArithmeticException.
        return (rand.nextInt() << 1 >>> 1) % modulo;
    }

    public static final void drawDirectionMark(int x, int y, int direction, int color)
    {
        // Draws a small filled triangle, one line per step over five steps: direction 0 points
        // left, 1 right, 2 up and 3 down, and any other value draws nothing.
        switch (direction)
        {
            case 0:
            {
                for (int i = 0; i < 5; ++i)
                {
                    fillRect(x + i, y + 4 - i, 1, 2 * i + 1, color);
                }

                break;
            }
            case 1:
            {
                for (int i = 0; i < 5; ++i)
                {
                    fillRect(x + i, y + i, 1, 2 * (4 - i) + 1, color);
                }

                break;
            }
            case 2:
            {
                for (int i = 0; i < 5; ++i)
                {
                    fillRect(x + 4 - i, y + i, 2 * i + 1, 1, color);
                }

                break;
            }
            case 3:
            {
                for (int i = 0; i < 5; ++i)
                {
                    fillRect(x + 4 - i, y + 8 - i, 2 * i + 1, 1, color);
                }
            }
        }
    }

    public static final int[] getDateTime()
    {
        // Fills year, month 1 to 12, day, hour 0 to 23, minute and second, in that order.
        int[] time = new int[6];
        Calendar calendar = Calendar.getInstance();
        System.out.println("time = " + calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.MONTH) + " " + calendar.get(Calendar.DATE) + " " + calendar.get(Calendar.HOUR_OF_DAY) + " " + calendar.get(Calendar.MINUTE));
        time[0] = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so 1 is added; the printed line above shows the unadjusted
        // month.
        time[1] = calendar.get(Calendar.MONTH) + 1;
        time[2] = calendar.get(Calendar.DATE);
        time[3] = calendar.get(Calendar.HOUR_OF_DAY);
        time[4] = calendar.get(Calendar.MINUTE);
        time[5] = calendar.get(Calendar.SECOND);
        return time;
    }
}

/*
 * Starts LuasMIDlet once in MicroEmulator's headless host and drives its calendar canvas the way a
 * user would, with key codes and soft-key commands. The MIDlet, its display access and the canvas
 * are static and shared by every test, and each test moves the canvas's calendar directly. Keys go
 * through the host, and then settle waits until the event queue has handled them. The screen is
 * checked by painting the canvas into an offscreen Screen that records each drawn string, the
 * header colour and the pixels. The last tests call the moon-phase and rise/set classes directly,
 * without the UI.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs LuasMIDlet in MicroEmulator's headless host, started once, and drives it with the keys and
 * soft keys a user presses.
 */
public class LuasMIDletTest
{
        /**
         * Header colours as 24-bit RGB. The arrow test expects green for today, yellow one day
         * ahead and red one day behind.
         */
        private static final int GREEN = 0xB7FFB7, RED = 0xFFBEBE, YELLOW = 0xFFFAAA;

        private static MIDlet midlet;
        private static DisplayAccess host;
        private static CalendarCanvas canvas;
        /**
         * Captured straight after start-up, because later tests move the shared calendar and test
         * order is not fixed.
         */
        private static int startDay, startHeaderColour;

        @BeforeClass
        public static void startHost() throws Exception
        {
                // The arguments pick an in-memory record store and the system class loader, and
                // name the MIDlet class to run.
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "LuasMIDlet"});
                midlet = MIDletBridge.getCurrentMIDlet();
                host = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
                // Lets the MIDlet's start-up reach the display before the current screen is read.
                settle();
                // Fails with ClassCastException if the first screen shown is not the calendar
                // canvas.
                canvas = (CalendarCanvas) current();
                startDay = day(canvas.calendar, 0);
                startHeaderColour = paint().headerColour;
        }

        @Before
        public void showCanvasInPhasesView() throws Exception
        {
                // Undoes whatever the last test left current, such as the date form, and returns
                // to view 1. The date is not reset, so each test sets its own.
                host.setCurrent(canvas);
                press(Canvas.KEY_NUM1);
        }

        // The canvas opens on today, with the soft keys Hoje and Data, the header green.
        @Test
        public void startShowsTodayWithSoftKeys() throws Exception
        {
                assertEquals(day(Calendar.getInstance(), 0), startDay);
                assertEquals(GREEN, startHeaderColour);
                // command gives null when no soft key has the label, so both must exist.
                assertTrue(command(canvas, "Hoje") != null && command(canvas, "Data") != null);
        }

        // Key 1 lists the phases of the shown month.
        @Test
        public void key1ListsPhasesOfMonth() throws Exception
        {
                show(17, 12, 2026);
                // Pressing 3 and then 1 enters the phases view again after the new date is set;
                // the setup had entered it before show.
                press(Canvas.KEY_NUM3);
                press(Canvas.KEY_NUM1);
                assertEquals("[01/12 (03:10) - Minguante Quarto, 08/12 (21:52) - NOVA, 17/12 (02:43) - Crescente Quarto, "
                                + "23/12 (22:29) - CHEIA, 30/12 (16:00) - Minguante Quarto]", paint().body().toString());
        }

        // Key 2 shows moonrise and moonset, earlier one first.
        @Test
        public void key2ShowsRiseAndSet() throws Exception
        {
                show(17, 12, 2026);
                press(Canvas.KEY_NUM2);
                assertEquals("[Nascer da Lua: , Pôr da Lua:, 11:32   -   az = 87°, 23:49   -   az = 275°]",
                                paint().body().toString());
        }

        // Key 3 draws the moon picture centred below the header.
        @Test
        public void key3DrawsMoonPicture() throws Exception
        {
                show(17, 12, 2026);
                press(Canvas.KEY_NUM3);
                Screen screen = paint();
                // Row 9 + (height - 9) / 2 is the middle of the area under the header; a height of
                // 320 gives row 164. That centre pixel is grey, and x = 2 is black background.
                assertEquals(0x808080, screen.pixel(canvas.getWidth() / 2, 9 + (canvas.getHeight() - 9) / 2));
                assertEquals(0x000000, screen.pixel(2, canvas.getHeight() / 2));
        }

        // The arrows, pressed or held, step one day; the header colour follows.
        @Test
        public void arrowsStepDaysAndHeaderColourFollows() throws Exception
        {
                Calendar today = Calendar.getInstance();
                // Uses the current time of day, not noon, so the one-day shifts below count from
                // now.
                canvas.calendar.setTime(today.getTime());
                // Key code -4 moves one day forward. The two repeats of -3 below go back two days,
                // ending on yesterday.
                press(-4);
                assertEquals(day(today, 1), day(canvas.calendar, 0));
                assertEquals(YELLOW, paint().headerColour);
                host.keyRepeated(-3);
                host.keyRepeated(-3);
                // One settle is enough, because its latch task queues after both repeats.
                settle();
                assertEquals(day(today, -1), day(canvas.calendar, 0));
                assertEquals(RED, paint().headerColour);
        }

        // Data opens the form on the shown date; Ir shows the canvas on the chosen date.
        @Test
        public void dataFormOpensOnShownDateAndIrShowsChosenDate() throws Exception
        {
                show(17, 12, 2026);
                softKey(canvas, "Data");
                Form form = (Form) current();
                // Relies on the date field being the form's second item.
                DateField field = (DateField) form.get(1);
                // Compares whole Date values, so the form must carry the canvas's time of day as
                // well as its date.
                assertEquals(canvas.calendar.getTime(), field.getDate());
                Calendar chosen = Calendar.getInstance();
                chosen.set(2027, Calendar.JANUARY, 15);
                field.setDate(chosen.getTime());
                softKey(form, "Ir");
                assertSame(canvas, current());
                assertEquals(day(chosen, 0), day(canvas.calendar, 0));
        }

        // Hoje, on the canvas or on the form, goes back to today on the canvas.
        @Test
        public void hojeReturnsToToday() throws Exception
        {
                Calendar today = Calendar.getInstance();
                show(1, 1, 2026);
                softKey(canvas, "Hoje");
                assertEquals(day(today, 0), day(canvas.calendar, 0));

                // Sets an old date again, because the first half already moved the canvas to
                // today.
                show(1, 1, 2026);
                softKey(canvas, "Data");
                Displayable form = current();
                softKey(form, "Hoje");
                assertSame(canvas, current());
                assertEquals(day(today, 0), day(canvas.calendar, 0));
        }

        /**
         * Key 5 and key code -1 leave both the date and the rise/set view as they were.
         */
        @Test
        public void otherKeysChangeNothing() throws Exception
        {
                show(17, 12, 2026);
                press(Canvas.KEY_NUM2);
                List before = paint().body();
                press(Canvas.KEY_NUM5);
                press(-1);
                assertEquals(day(17, 12, 2026), day(canvas.calendar, 0));
                assertEquals(before, paint().body());
        }

        @Test
        public void januaryPhasesTakeDecemberOfYearBefore()
        {
                // The previous month is December 2027; December 2028 would add the last quarter of 07/01/2029.
                String[] phases = new MoonPhaseCalendar().getPhases(1, 2028);
                // Only four phases fall in January 2028, so the fifth slot is an empty string.
                assertArrayEquals(new String[] {"04/01 (22:41) - Crescente Quarto", "12/01 (01:04) - CHEIA",
                                "18/01 (16:28) - Minguante Quarto", "26/01 (12:14) - NOVA", ""}, phases);
        }

        @Test
        public void daysWithoutMoonriseOrMoonset() throws Exception
        {
                show(11, 1, 2026);
                press(Canvas.KEY_NUM2);
                // The label strings differ in spacing and hyphens from day to day, so they are
                // compared exactly as drawn.
                assertEquals("[Nascer da Lua:, Pôr da Lua: , Não há NASCER da lua, 11:55   -   az = 254°]",
                                paint().body().toString());
                // No key is pressed here, so the rise/set view must read the calendar when it
                // paints.
                show(27, 1, 2026);
                assertEquals("[Nascer da Lua: , Pôr-da-Lua:, 12:37   -   az = 65°, Não há PÔR da lua]",
                                paint().body().toString());
        }

        // At 70°N the full moon of 23/12/2026 stays up all day and the new moon of 08/12/2026 stays down.
        @Test
        public void riseSetMarksDaysWithNeitherAndKeepsTheHemispheres()
        {
                RiseSetCalculator calculator = new RiseSetCalculator();
                // Row 0 is the rise and row 1 the set, each holding hour, minute, then azimuth. A
                // moon that stays down gives -1, -1 in both rows. One that stays up gives -1, -1
                // for the rise and 1000, 1000 for the set.
                double[][] up = calculator.computeRiseSet(23, 12, 2026, 70.0, 0.0, 35.0, 14.0, true, false);
                assertArrayEquals(new double[] {-1.0, -1.0}, up[0], 0.0);
                assertArrayEquals(new double[] {1000.0, 1000.0}, up[1], 0.0);
                double[][] down = calculator.computeRiseSet(8, 12, 2026, 70.0, 0.0, 35.0, 14.0, true, false);
                assertArrayEquals(new double[] {-1.0, -1.0}, down[0], 0.0);
                assertArrayEquals(new double[] {-1.0, -1.0}, down[1], 0.0);
                double[][] home = calculator.computeRiseSet(17, 12, 2026, 5.0, 33.0, 35.0, 14.0, false, false);
                // The azimuths 87.1 and 275.9 appear as 87° and 275° in the key 2 test, so the
                // screen drops the fraction.
                assertArrayEquals(new double[] {11.0, 32.0, 87.1}, home[0], 0.01);
                assertArrayEquals(new double[] {23.0, 49.0, 275.9}, home[1], 0.01);
        }

        @Test
        public void lunarAgeIsRoundedAgeLessOneAndWrapsTo28()
        {
                MoonPhase moonPhase = new MoonPhase();
                assertEquals(7, moonPhase.computeLunarAge(17, 12, 2026));
                assertEquals(14, moonPhase.computeLunarAge(24, 12, 2026));
                // 9/12 is the day after the new moon of 08/12 at 21:52, yet gives 28: this is the
                // wrap. 17/12 and 24/12, a week apart, give 7 and 14.
                assertEquals(28, moonPhase.computeLunarAge(9, 12, 2026));
        }

        private static Displayable current()
        {
                return Display.getDisplay(midlet).getCurrent();
        }

        /** Waits until the host's event queue has handled everything put in it so far. */
        private static void settle() throws InterruptedException
        {
                final CountDownLatch done = new CountDownLatch(1);
                // callSerially runs after the events already queued, so counting down here means
                // those have been handled.
                Display.getDisplay(midlet).callSerially(new Runnable()
                {
                        public void run()
                        {
                                done.countDown();
                        }
                });
                // Fails the test rather than hanging if the queue stalls.
                assertTrue(done.await(10, TimeUnit.SECONDS));
        }

        private static void press(int keyCode) throws InterruptedException
        {
                host.keyPressed(keyCode);
                settle();
        }

        private static void show(int day, int month, int year)
        {
                // Takes a 1-based month, so December is 12. Noon keeps the ±24-hour shifts in
                // day() inside the neighbouring days even across a one-hour clock change. Nothing
                // is repainted here; the next paint or key press picks up the date.
                canvas.calendar.set(year, month - 1, day, 12, 0, 0);
        }

        private static int day(int day, int month, int year)
        {
                // Packs a date into one sortable int, so 17/12/2026 becomes 20261217.
                return year * 10000 + month * 100 + day;
        }

        private static int day(Calendar calendar, int shift)
        {
                Calendar c = Calendar.getInstance();
                // Shifts by whole 24-hour spans of milliseconds, then reads the calendar fields in
                // the default time zone.
                c.setTime(new Date(calendar.getTime().getTime() + shift * 86400000L));
                return day(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
        }

        private static void softKey(Displayable screen, String label) throws Exception
        {
                // Delivers the command as the host would for a soft-key press, then waits for it
                // to be handled.
                host.commandAction(command(screen, label), screen);
                settle();
        }

        /** The soft key with this label, from the commands that the host holds for the screen. */
        private static Command command(Displayable screen, String label) throws Exception
        {
                // getCommands is not public on Displayable, so it is reached by reflection. A
                // missing method throws NoSuchMethodException.
                Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
                getCommands.setAccessible(true);
                for (Object command : (Vector) getCommands.invoke(screen))
                {
                        if (((Command) command).getLabel().equals(label))
                        {
                                return (Command) command;
                        }
                }
                return null;
        }

        private static Screen paint()
        {
                // Each call paints into a fresh image the size of the canvas, on the test thread,
                // so earlier strings and colours do not carry over.
                Screen screen = new Screen(new J2SEMutableImage(canvas.getWidth(), canvas.getHeight()));
                canvas.paint(screen);
                return screen;
        }

        /** The canvas painted into an image, with the strings drawn and the header's colour. */
        private static final class Screen extends J2SEDisplayGraphics
        {
                private final J2SEMutableImage image;
                private final List<String> lines = new ArrayList<String>();
                /**
                 * -1 means not yet seen. A 24-bit colour is never negative, so the first
                 * drawString always replaces it.
                 */
                int headerColour = -1;

                Screen(J2SEMutableImage image)
                {
                        super((Graphics2D) image.getImage().getGraphics(), image);
                        this.image = image;
                }

                public void drawString(String text, int x, int y, int anchor)
                {
                        if (headerColour < 0)
                        {
                                // The header is the first string drawn, so the colour current at
                                // that moment is taken as the header's.
                                headerColour = getColor();
                        }
                        lines.add(text);
                        super.drawString(text, x, y, anchor);
                }

                /** The lines below the header and the mode digit. */
                List<String> body()
                {
                        // Skips the first two strings, the header and the mode digit, and throws
                        // if fewer were drawn. remove deletes only the first empty string.
                        List<String> body = new ArrayList<String>(lines.subList(2, lines.size()));
                        body.remove("");
                        return body;
                }

                int pixel(int x, int y)
                {
                        int[] rgb = new int[1];
                        image.getRGB(rgb, 0, 1, x, y, 1, 1);
                        // Masks off the alpha byte so the result compares with plain RGB
                        // constants.
                        return rgb[0] & 0xFFFFFF;
                }
        }
}

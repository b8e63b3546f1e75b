/*
 * Runs the moon almanac: shows one CalendarCanvas built on the current date and lets the user
 * change that date through a form. All commands go through commandAction. Data copies the canvas
 * date into a DateField form and shows the form. Ir writes the field's date back into the canvas
 * calendar, and Hoje resets both to now; each of these two then shows the canvas.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/*
 * Classe LuasMIDlet.
 */
public final class LuasMIDlet extends MIDlet implements CommandListener
{   
    /**
     * Fetched once when the object is created; startApp and commandAction switch screens through
     * it.
     */
    private Display display = Display.getDisplay(this);
    
        private Command dataCommand = new Command("Data", Command.SCREEN, 7);
        private Command goCommand = new Command("Ir", Command.SCREEN, 0);
        /**
         * Attached to both the canvas and the form, so the reset to today works from either
         * screen.
         */
        private Command todayCommand = new Command("Hoje", Command.EXIT, 8);
        private CalendarCanvas calendarCanvas;
        
        private Form dataForm;
        private DateField dateField;
        /**
         * Cria uma nova instância da classe <code>LuasMIDlet</code>.
         */
        public LuasMIDlet()
        {
                calendarCanvas = new CalendarCanvas(Calendar.getInstance());
                calendarCanvas.addCommand(todayCommand);
                calendarCanvas.addCommand(dataCommand);
                calendarCanvas.setCommandListener(this);
                dateField = new DateField("Informe a Data", DateField.DATE);
                // Fills the field with now so it holds a date before the form is first shown.
                resetDateToNow();
        }
        private void resetDateToNow()
        {
                dateField.setDate(Calendar.getInstance().getTime());
        }
        public final void startApp()
        {
                display.setCurrent(calendarCanvas);
        }
        
        public final void pauseApp()
        {   
        }

        public final void destroyApp(boolean unconditional)
        {
        }
    
        
        public final void commandAction(Command command, Displayable screen)
        {
                if (command == dataCommand)
                {
                        // The form is built on first use and reused afterwards, so the text and
                        // field are appended only once.
                        if (dataForm == null)
                        {
                                dataForm = new Form("Maré da Data");
                                dataForm.append("Informe a DATA/HORA\n");
                                dataForm.append(dateField);
                        }
                        // Refreshed every time so the form opens on the date the canvas is
                        // showing, including any arrow-key moves.
                        dateField.setDate(calendarCanvas.calendar.getTime());
                        dataForm.addCommand(goCommand);
                        dataForm.addCommand(todayCommand);
                        dataForm.setCommandListener(this);
                        display.setCurrent(dataForm);
                }
                else if (command == todayCommand)
                {
                        resetDateToNow();
                        // The field is reset first and then copied, so the canvas calendar and the
                        // form agree on the current time; repaint redraws the canvas with the new
                        // date.
                        calendarCanvas.calendar.setTime(dateField.getDate());
                        display.setCurrent(calendarCanvas);
                        calendarCanvas.repaint();
                }
                else if (command == goCommand)
                {
                        calendarCanvas.calendar.setTime(dateField.getDate());
                        display.setCurrent(calendarCanvas);
                }
        }
        
}

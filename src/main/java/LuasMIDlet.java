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
     * Obtained once per MIDlet instance; every screen switch below goes through this Display.
     */
    private Display display = Display.getDisplay(this);
    
        private Command dataCommand = new Command("Data", Command.SCREEN, 7);
        private Command backCommand = new Command("Ir", Command.SCREEN, 0);
        /**
         * Despite the EXIT type, this command never ends the MIDlet; it resets the date and is
         * shared by the canvas and the form.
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
                Calendar ucalendar = Calendar.getInstance();
                calendarCanvas = new CalendarCanvas(ucalendar);
                calendarCanvas.addCommand(todayCommand);
                calendarCanvas.addCommand(dataCommand);
                calendarCanvas.setCommandListener(this);
                dateField = new DateField("Informe a Data", DateField.DATE);
                // Gives the field an initial value; opening the form replaces it with the canvas
                // date anyway.
                resetDateToNow();
        }
        private void resetDateToNow()
        {
                Calendar ucalendar = Calendar.getInstance();
                dateField.setDate(ucalendar.getTime());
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
                        LuasMIDlet imidlet = this;
                        // The form is built only once because an Item can belong to a single Form,
                        // so appending dateField again would fail.
                        if (imidlet.dataForm == null)
                        {
                                imidlet.dataForm = new Form("Maré da Data");
                                imidlet.dataForm.append("Informe a DATA/HORA\n");
                                imidlet.dataForm.append(imidlet.dateField);
                        }
                        // The form always opens on the canvas date, not on the current time.
                        imidlet.dateField.setDate(imidlet.calendarCanvas.calendar.getTime());
                        imidlet.dataForm.addCommand(imidlet.backCommand);
                        imidlet.dataForm.addCommand(imidlet.todayCommand);
                        imidlet.dataForm.setCommandListener(imidlet);
                        imidlet.display.setCurrent(imidlet.dataForm);
                }
                else if (command == todayCommand)
                {
                        resetDateToNow();
                        // The canvas calendar is the same object the canvas paints from, so
                        // copying the field into it changes what is shown.
                        calendarCanvas.calendar.setTime(dateField.getDate());
                        display.setCurrent(calendarCanvas);
                        calendarCanvas.repaint();
                }
                else if (command == backCommand)
                {
                        // No explicit repaint is needed, since making the canvas current causes it
                        // to paint.
                        calendarCanvas.calendar.setTime(dateField.getDate());
                        display.setCurrent(calendarCanvas);
                }
        }
        
}

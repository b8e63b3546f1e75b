/*
 * Draws a one-screen moon almanac for the date held in a shared Calendar. The top band shows that
 * date, colored by whether it is today, a past date or a future date, and the body depends on the
 * mode: a phase list from MoonPhaseCalendar, moon rise and set times from RiseSetCalculator, or a
 * moon image picked by MoonPhase's lunar age. Number keys 1 to 3 choose the mode and the left and
 * right keys move the date by one day. Every key press ends in repaint, and paint rebuilds all
 * output from the calendar and mode, which LuasMIDlet can also change through the calendar field.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Classe CalendarCanvas que "extends" Canvas.
 */

final class CalendarCanvas extends Canvas
{

        /**
         * Selected display mode, 0 to 2; only keys 1 to 3 set it, and paint shows it to the user
         * as 1 to 3 at the bottom right.
         */
        private int mode = 0;

        /**
         * Today/past/future flag that paint writes on every call and then reads straight away to
         * pick the header color.
         */
        private int hoje = 0;
    
        /**
         * Package-visible so LuasMIDlet can read it to fill the date form and set it from the
         * form; the canvas and the MIDlet share this one object.
         */
        Calendar calendar;                                  						// Variável que armazena a data utilizada por toda a aplicação
        
        /**
         * Index 0 is empty so the 1-based month computed in paint (1 for January) indexes the
         * array directly.
         */
        private String meses[]= {"", "Janeiro","Fevereiro","Março","Abril","Maio","Junho",
                                        "Julho","Agosto","Setembro","Outubro","Novembro","Dezembro"};
    

        
        /**
         * Construtor
         *
         * @param calendario
         */
        public CalendarCanvas(Calendar calendario)
        {
                // The reference is stored as given, so changes other code makes through it show up
                // at the next paint.
                calendar = calendario ;
                
        }

        /**
         * Desloca a data atual pelo número de milissegundos informado.
         */
        private void shiftDate(long inc)
        {
                // The shift counts absolute milliseconds, not calendar days. Starting from noon, a
                // shift of 86400000 ms (24*3600*1000) lands on the next or previous day even
                // across a daylight-saving change.
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                // The round trip through milliseconds since the epoch keeps the hour set above, so
                // repeated shifts stay anchored at noon.
                calendar.setTime(new Date(calendar.getTime().getTime() + inc));
        }

        /**
         * Delega a chamada para keyPressed(int).
         *
         * @param keyCode
         */
        protected final void keyRepeated(int keyCode)
        {
                // Holding a key repeats its action, so a held arrow keeps stepping the date one
                // day at a time.
                keyPressed(keyCode);
        }

        /**
         * Trata os eventos decorrentes dos botões pressionados.
         *
         * @param keyCode
         */
        public final void keyPressed(int keyCode)
        {
            
                // Keys with no case below change nothing, but repaint still runs.
                switch(keyCode)
                {
                    case KEY_NUM1:
                            mode = 0;
                            break;
                    case KEY_NUM2:
                            mode = 1;
                            break;
                    case KEY_NUM3:
                            mode = 2;
                            break;
                case -3:                                // seta para a esquerda: dia anterior
                        shiftDate(-86400000);
                        break;

                case -4:                                // seta para a direita: dia seguinte
                        shiftDate(86400000);
                        break;

                
                }
                repaint();
        }

        /**
         * Trata a exibição das informações na tela.
         *
         * @param g
         */
        public final void paint(Graphics g)
        {
                // Calendar months are 0-based, hence the +1, which gives 1 to 12 for meses and for
                // the calculators below.
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                int month = 1+calendar.get(Calendar.MONTH);  												//month
                int year = calendar.get(Calendar.YEAR);                     								//year
                
                // The width of "W" in the current font is the size unit for every vertical offset
                // below. With a width of 10, the top band is 19 pixels tall and the date's bottom
                // edge sits at 15.
                int LargFont = g.getFont().stringWidth("W");

                g.setColor(0x000000);
                g.fillRect(0,0,getWidth(),getHeight());        // limpa tudo
                
                g.setColor(20,20,17);
                g.fillRect(0,0,getWidth(),LargFont+9);  					        			//limpa um retangulo no topo
                
                
            
            // hoje = 0: data de hoje , hoje = -1: data anterior , hoje = 1: data posterior
            Calendar dataHoje =  Calendar.getInstance();						// Variável que receberá a data de hoje
            
            int dia;
    		int mes;
    		int ano;
    		dia = dataHoje.get(Calendar.DAY_OF_MONTH);
            mes = 1+dataHoje.get(Calendar.MONTH)	;  																//month
            ano = dataHoje.get(Calendar.YEAR);  																// year

                // A displayed date on the same calendar day as the device's current date counts as
                // today, whatever the time. Otherwise exact milliseconds decide, so a displayed
                // noon earlier than now counts as past.
                if((dia == calendar.get(Calendar.DAY_OF_MONTH) ) && (mes == calendar.get(Calendar.MONTH)+1) && (ano == calendar.get(Calendar.YEAR) ))
                {
                     hoje = 0;
                }
                else if((calendar.getTime().getTime() < dataHoje.getTime().getTime() ))
                {
                    hoje = -1;
                }
                else
                {
                    hoje = 1;
                }
                

            // Light green for today, light red for past dates, light yellow for future dates.
            if(hoje == 0) 
            { 	
                g.setColor(183, 255, 183);
            }
            else if(hoje < 0) 
            {
            	g.setColor(255, 190, 190);   
            }  
            else
            {
            	g.setColor(255, 250, 170);   
            }
                
                // Anchored at the right edge so the header lines up on any screen width.
                g.drawString(dayOfMonth +" de " +meses[month]+ " de "+year, getWidth()-1, LargFont+5,Graphics.BOTTOM|Graphics.RIGHT);

                g.setColor(99,99,99);
                
                // The default font is saved and restored around the small mode digit so later text
                // keeps its original size.
                Font Fontant = g.getFont();
                
                Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
                g.setFont(smallFont);
                
                
                g.drawString("" + (mode+1), getWidth()-1, getHeight()-1,Graphics.BOTTOM|Graphics.RIGHT);
                
                g.setFont(Fontant);
                
            
            /*  *********************** Exibir MENSAGEM ******************************* */
            if(mode == 0)
            {
                // Phases for the shown month and year, drawn one string per row with each row 16
                // pixels below the previous one.
                String phase[] = new MoonPhaseCalendar().getPhases(month,year);
                
                g.setColor(222,222,222);
                
                for (int i = 0; i < phase.length; i++)
                {
                    g.drawString(phase[i], 2, LargFont+30+i*16, Graphics.BOTTOM|Graphics.LEFT);
                
                }
                
               
            }
             else if(mode == 1)
             {
                //achar o horario do nascer e por da lua
                String firstLabel,firstValue,secondLabel,secondValue;
                firstLabel = "";
                firstValue = "";
                secondLabel = "";
                secondValue = "";
                // Rows 0 and 1 of the result are read as rise and set, each with hour, minute and
                // azimuth columns. A negative hour means that event is shown as not happening that
                // day. The four fixed numbers and two flags are passed unchanged on every call.
                double riseSet [][] = new RiseSetCalculator().computeRiseSet(dayOfMonth, month , year, 5.0, 33.0, 35.0, 14.0, false, false);
                if( (riseSet[0][0] < 0) || (riseSet[1][0] < 0) )
                {
                    if(riseSet[0][0] < 0)
                    {
                        firstLabel = "Nascer da Lua:";
                        firstValue = "Não há NASCER da lua";
                        secondLabel = "Pôr da Lua: ";
                        secondValue = formatTwoDigits(riseSet[1][0]) + ":" + formatTwoDigits(riseSet[1][1]) + "   -   " + "az = " + formatTwoDigits(riseSet[1][2])+'°';
                    }  
                    // When both hours are negative, this second check also runs and its labels
                    // replace those set by the first.
                    if(riseSet[1][0] < 0)
                    {
                        firstLabel = "Nascer da Lua: ";
                        firstValue = formatTwoDigits(riseSet[0][0]) + ":" + formatTwoDigits(riseSet[0][1]) + "   -   " + "az = " + formatTwoDigits(riseSet[0][2])+'°';
                        secondLabel = "Pôr-da-Lua:";
                        secondValue = "Não há PÔR da lua";
                    }  
                    
                }
                else
                {
                    // Events are listed in time order by minutes after midnight. Rise at 22:10
                    // gives 1330 and set at 09:05 gives 545, so the set is shown first.
                    if( (riseSet[0][0]*60)+(riseSet[0][1]) < (riseSet[1][0]*60)+(riseSet[1][1]) )
                    {
                        firstLabel = "Nascer da Lua: ";
                        firstValue = formatTwoDigits(riseSet[0][0]) + ":" + formatTwoDigits(riseSet[0][1]) + "   -   " + "az = " + formatTwoDigits(riseSet[0][2])+'°';
                        secondLabel = "Pôr da Lua:";
                        secondValue = formatTwoDigits(riseSet[1][0]) + ":" + formatTwoDigits(riseSet[1][1]) + "   -   " + "az = " + formatTwoDigits(riseSet[1][2])+'°';
                    }
                    else
                    {
                        firstLabel = "Pôr da Lua: ";
                        firstValue = formatTwoDigits(riseSet[1][0]) + ":" + formatTwoDigits(riseSet[1][1]) + "   -   " + "az = " + formatTwoDigits(riseSet[1][2])+'°';
                        secondLabel = "Nascer da Lua: ";
                        secondValue = formatTwoDigits(riseSet[0][0]) + ":" + formatTwoDigits(riseSet[0][1]) + "   -   " + "az = " + formatTwoDigits(riseSet[0][2])+'°';
                    }
                }
            
                g.setColor(170,170,170);
                // Labels sit at LargFont+30 and LargFont+65. Each value is drawn 15 pixels below
                // its label and indented by 10 pixels.
                g.drawString(firstLabel, 2, LargFont+30, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(secondLabel, 2, LargFont+65, Graphics.BOTTOM |  Graphics.LEFT);
                
                g.setColor(222,222,222);
                g.drawString(firstValue, 12, LargFont+45, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(secondValue, 12, LargFont+80, Graphics.BOTTOM | Graphics.LEFT);
                
            }
            else if(mode == 2)
            {
                                
                // Lunar age for noon of the shown date. MoonPhase returns 0 to 29, so the images
                // looked up are /lua0.png to /lua29.png.
                int lunarAge = new MoonPhase().computeLunarAge(dayOfMonth, month, year);
                
                g.setColor(170,170,170);
                try
                {
                    Image image = Image.createImage("/lua" + lunarAge + ".png");
                    // The image is centered horizontally and centered vertically in the area below
                    // the top 9 pixels. For a 320-pixel-high screen and a 100-pixel-high image,
                    // the top edge is at 9 + 155 - 50 = 114.
                    g.drawImage(image, getWidth()/2 - image.getWidth()/2 , 9 + (getHeight() - 9)/2 - image.getHeight()/2,  Graphics.TOP | Graphics.LEFT);
                }
                catch(IOException ioe)
                {
                    // imagem não encontrada: nada é desenhado
                }
            
            }


        }

        /**
         * Truncates toward zero and pads single-digit results with a leading zero: 7.9 gives "07"
         * and 12.3 gives "12".
         */
        private static String formatTwoDigits(double i)
        {
                if ((int)i < 10)
                {
                        return "0" + (int)i;
                }
                else
                {
                        return "" + (int)i;
                }
        }
}

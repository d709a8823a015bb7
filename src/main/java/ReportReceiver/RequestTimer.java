package ReportReceiver;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

//Таймер запроса файлов и рассылки писем
class RequestTimer {
    private Timer tmr; //таймер

    //типы таймеров:
    private final int nTypeNewFiles = 1; //тайм-аут получения новых модификаций и устаревших файлов
    private final int nTypeMailSend = 2; //тайм-аут рассылки писем

    //параметры устройства для таймера
    private String sIpAddress;
    private String sStationVoltage;
    private String sConnectionName;

    //конструктор для таймера запроса файлов
    public RequestTimer(int nSeconds, String sIpAddr, String sVoltage, String sConName) {
        tmr = new Timer();

        //добавляем таймер с типом запроса файлов модификаций
        tmr.schedule(new RemindTask(nTypeNewFiles), nSeconds * 1000, nSeconds * 1000);
        sIpAddress = sIpAddr;
        sStationVoltage = sVoltage;
        sConnectionName = sConName;
    }

    //конструктор для рассылки писем
    public RequestTimer(Date date, int nSeconds) {
        tmr = new Timer();

        //добавляем таймер с типом рассылки писем
        tmr.scheduleAtFixedRate(new RemindTask(nTypeMailSend), date, nSeconds * 1000);
    }

    //обработчик таймера
    class RemindTask extends TimerTask {
        //тип таймера: либо запрос устаревших файлов, либо тайм-аут рассылки писем
        private int nTimerType;

        //передаем тип таймера в аргументы
        public RemindTask(int nType) {
            nTimerType = nType;
        }

        public void run() {
            //запрос устаревших файлов
            if (nTimerType == nTypeNewFiles) {
                RepReceiver.wnd.AddInformation("Запрос по таймеру", sIpAddress);

                //запускает запрос устаревших файлов для всех устройств
                RepReceiver.GetInfo(true);
            }
            else if (nTimerType == nTypeMailSend) {
                //рассылка писем
                RepReceiver.wnd.AddInformation("Посылка почты по таймеру", sIpAddress);

                RepReceiver.SendMail(sIpAddress, sStationVoltage, sConnectionName);
            }
        }
    }
}

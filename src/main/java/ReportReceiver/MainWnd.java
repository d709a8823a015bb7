package ReportReceiver;

import Device.Device_2;
import Device.FileToLog;

import GetDateTime.DateTimeClass;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

public class MainWnd extends JFrame {
    //таблица с информацией об устройствах
    private JTable tblDevices;

    //окно с протоколом работы утилиты
    private JTextArea txtInformation;

    //массив ip-адресов, которым не удалось отправить письма
    private Vector<String> vErrorSendMail;

    //массив всех устройств, описанных в Report.xml
    private Vector<Device_2> vDevs;

    //флаг закрытия приложения
    private boolean bExit = false;

    public MainWnd(Vector<Device_2> vDevices, Vector<String> vMail) {
        super("Report Receiver 1.11");
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing (WindowEvent e) {
                ProgramClosing();
            }
        });

        JPanel panel = new JPanel();
        panel.setLayout(null);
        panel.setFocusable(true);

        //создаем таблицу с информацией об устройствах
        AddTable(vDevices);

        //у таблицы задаи размеры
        final int nLeftBorder = 10;      //отступ вкладки слева
        final int nBottomBorder = 15;   //отступ таблицы от протокола
        final int nRightBorder = 25;
        final int nCheckBoxWidth = 250; //поле для галочки "выйти после получения отчетов"

        int nTableHigh = 23 + 16 * vDevices.size();
        tblDevices.setBounds(nLeftBorder, 10, 200, nTableHigh);

        final int nPanelWidth = 900;
        JScrollPane scrollPane = new JScrollPane(tblDevices);

        scrollPane.setBounds(
                nLeftBorder, 10,
                nPanelWidth - nRightBorder - nCheckBoxWidth, nTableHigh
        );

        //добавляем таблицу в интерфейс окна
        panel.add(scrollPane);

        //настраиваем заголовок таблицы
        JTableHeader tHeader = tblDevices.getTableHeader();
        tHeader.setFont(new Font("Dialog", Font.BOLD, 12));
        
        //создаем флаг на окне "выйти после получения отчетов"
        final JCheckBox cbExit = new JCheckBox("Выйти после получения отчётов");

        //берем значение флага из Report.xml
        bExit = !vDevices.isEmpty() && vDevices.get(0).GetCloseProgram();
        cbExit.setSelected(bExit);
        cbExit.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
                //при нажатии на кнопку там меняется значение
				bExit = cbExit.isSelected();
			}
        });

        //добавляем кнопку на интерфейс
        cbExit.setBounds(nPanelWidth - nRightBorder - nCheckBoxWidth + 10, 10, nPanelWidth - nRightBorder, 20);
        panel.add(cbExit);

        //создаем протокол работы утилиты
        txtInformation = new JTextArea();
        txtInformation.setBounds(nLeftBorder, nTableHigh + nBottomBorder, nPanelWidth - nRightBorder, 550 - nTableHigh);
        txtInformation.setText("");

        //добавляем в интерфейс окна
        panel.add(txtInformation);
        JScrollPane jp = new JScrollPane(txtInformation);
        jp.setBounds(nLeftBorder, nTableHigh + nBottomBorder, nPanelWidth - nRightBorder, 550 - nTableHigh);

        //добавляем окно на интерфейс панели
        panel.add(jp);

        getContentPane().add(panel);
        setPreferredSize(new Dimension(nPanelWidth, 600));
        setResizable(false);

        //передаем в интерфейс постоянные данные
        vDevs = vDevices;

        vErrorSendMail = vMail;
    }
    
    //создает таблицу с информацией об устройствах
    //передаем в аргументы массив к устройствам
    private void AddTable(Vector<Device_2> vDevices)  {
        //создаем вектор из двух заголовков
        Vector<String> columnName = new Vector<>();
        columnName.add("Загружать данные");
        columnName.add("IP-адрес");

        //создаем многомерный вектор с данными таблицы
        //первый вектор - для каждой строки таблицы
        //второй вектор - для данных из каждой строки таблицы
        Vector<Vector<Object>> tableData = new Vector<>();
        //проходимся в цикле по массиву устройств
        for(Device_2 dev : vDevices) {
            //для каждого устройства создаем строку таблицы
            Vector<Object> curRow = new Vector<>();

            //получаем значение загрузки данных для устройства
            curRow.add(dev.GetDownloadFiles());
            //добавляем ip-адрес устройства
            curRow.add(dev.GetIpAddr(false));

            //добавляем строку в таблицу
            tableData.add(curRow);
        }

        //создаем таблицу с модельными данными
        DefaultTableModel modelDev = new DefaultTableModel(tableData, columnName) {

            private static final long serialVersionUID = 1L;

            @Override
            public Class<?> getColumnClass(int col) {
                //тип колонки берется по значению в первой строке
                Vector row = (Vector) dataVector.get(0);
                return (row.get(col)).getClass();
            }
        };

        tblDevices = new JTable(modelDev);
    }

    //добавление строки в протокол работы
    //передаем в аргументы текст строки и ip-адрес устройства, к которому относится строка
    public void AddInformation(String sText, String sRemoteAddr) {
        //получаем надпись, уже написанную в протоколе
        String str = txtInformation.getText();

        if (!str.isEmpty()) {
            str += "\r\n";
        }

        //добавляем к надписи ip-адрес
        str += DateTimeClass.GetCurDateTime() + " [" + sRemoteAddr + "] ";

        //записываем информацию в текстовое поле протокола
        txtInformation.setText(str + sText);

        //прокручиваем протокол вниз каждый раз, когда добавляется информация
        txtInformation.setCaretPosition(txtInformation.getDocument().getLength());
    }
    
    //устанавливает строку таблицы при выборе устройства по ip-адресу
    //возвращает значение загрузки данных для данного устройства
    public boolean SetCurDevice(String sIpAdr) {
        //проходимся по всем строкам таблицы
        for (int i = 0; i < tblDevices.getRowCount(); i++) {
            //получаем ip-адрес для каждого устройства в таблице
            String sAdr = tblDevices.getValueAt(i, 1).toString();

            //сравниваем из ip-адрес с данным ip-адресом
            if (sIpAdr.compareToIgnoreCase(sAdr) == 0) {
                //если найдено нужное устройство, делаем активной его строку в таблице
                tblDevices.setRowSelectionInterval(i, i);

                //возвращаем значение флага загрузки данных из ячейки с флагом
                return Boolean.parseBoolean(tblDevices.getValueAt(i, 0).toString());
            }
        }

        //если не нашли строку в таблице, возвращаем false
        return false;
    }

    //добавляем значения загрузки данных
    public void GetDownload(Hashtable<String, Boolean> htDownload) {
        for (int i = 0; i < tblDevices.getRowCount(); i++) {
            boolean bDwn = Boolean.parseBoolean(tblDevices.getValueAt(i, 0).toString());

            String sAdr = tblDevices.getValueAt(i, 1).toString();

            htDownload.put(sAdr, bDwn);
        }
    }

    //обработчик закрытия программы (и выхода после получения отчётов)
    public void ProgramClosing() {
        //сохраняем в файл MailFiles.txt файлы, которые не удалось отправить (пустой список - все отправлены)
        //берем путь, где нужно сохранить
        String sPath = ProgramFolders.GetMailFilesPath();

        //сохраняем в файл
        FileToLog.MailToFile(sPath, vErrorSendMail);

        //получаем значения загрузки данных
        Hashtable<String, Boolean> htDownload = new Hashtable<>();
        GetDownload(htDownload);

        //парсер Report.xml
        XmlParser xp = new XmlParser();

        //нужно изменить в Report.xml
        //значения флага выхода и загрузки файлов
        xp.ChangeReportXml(ProgramFolders.GetReportXmlPath(), bExit, vDevs, htDownload);

        //закрываем приложение
        dispose();
        System.exit(0);
    }

    //возвращает значение флага закрытя приложения
    public boolean GetExit() {
        return bExit;
    }

}

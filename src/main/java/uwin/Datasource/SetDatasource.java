/*
 * Shows a fixed-size Swing window where the user picks a database type (SQL Server, MySQL or
 * Oracle), enters host, port, database name, user and password, tests the connection and saves the
 * settings. The constructor builds the panels through lazy getters, then fills the fields from
 * DatasourceIni. The combo box and setConnType share the connType, connUrl, connDialect and
 * port-field state. Test builds a URL to the server's system database and asks DataConnCfg to
 * connect and to look for the named database. Save builds the full URL and writes type, driver,
 * URL, user, password and dialect back through DatasourceIni, and closing goes through a
 * confirmation.
 */
package uwin.Datasource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import uwin.util.OSEnv;

/**
 * Serves as the ActionListener for its own three buttons; the combo box uses a separate item
 * listener.
 */
public class SetDatasource extends JFrame implements ActionListener {
	private JPanel jContentPane 		= null;
	private JPanel jSplitPaneTop 		= null;
	private JPanel BtnPanel				= null;
	private JButton BtnCancel 			= null;
	private JButton BtnSave 			= null;
	private JTextField  txtUrlIp 		= null;
	private JTextField  txtUrlPort 		= null;
	private JTextField  txtUrlDataname 	= null;
	private JTextField  txtUserName 	= null;
	private JPasswordField txtPassword 	= null;
	private JComboBox connTypeBox	= null;
	private JLabel lblUrlIp 			= null;
	private JLabel lblUrlPort 			= null;
	private JLabel lblUrlDataname 		= null;
	private JLabel lblUserName 			= null;
	private JLabel lblPassword 			= null;
	private JButton BtnTestUrl 			= null;
	
	/**
	 * Sends the title-bar close through doCancel's confirmation. This works because initialize
	 * sets DO_NOTHING_ON_CLOSE; with the default close operation the frame would disappear before
	 * the question is asked.
	 */
	private class WindowHandle extends WindowAdapter{
		public void windowClosing(WindowEvent e){
			doCancel();
		}
	}

	/**
	 * Holds the outcome of the most recent connection test. It is set true only when the server
	 * connection succeeds and the named database exists.
	 */
	private boolean connUrlFlag	= false;
	/**
	 * These strings must equal the combo box item text exactly, because setConnType, initialize
	 * and connUrlMaster compare them with equals. An unknown type leaves the SQL Server defaults
	 * in connUrl and connDialect.
	 */
	private String connType		= "SQL Server";
	private String connUrl		= "jdbc:jtds:sqlserver:";
	private String connDialect	= "org.hibernate.dialect.SQLServerDialect";
	
    /**
     * Origin of the absolute layout in the top panel. The type row sits 30 pixels above start_y
     * and each following row 30 pixels below the previous one.
     */
    private int start_x			= 25;   
    private int start_y	 		= 40; 

	public static void main(String[] args) {
			
		SetDatasource setupwin = new SetDatasource();
		
		Dimension screenSize = OSEnv.getScreenSize() ;
		// Centers the frame; for example, on a 1920x1080 screen the 450x250 window lands at (735,
		// 415).
		int x = (screenSize.width  - setupwin.getWidth())  / 2;
		int y = (screenSize.height - setupwin.getHeight()) / 2;
		setupwin.setLocation(x,y);
		
		setupwin.setVisible(true) ;
		
	}

	public SetDatasource() throws HeadlessException {
		super();
		initialize();
	}
	
	private void initialize() {
		int width		= 450;
		int height		= 250;
		
		setSize(width, height);

		this.setTitle("数据源设置...") ; //标题
		this.setResizable(false);
		// Building the content pane here creates the text fields and the combo box. The reads
		// below and setConnType need these to be non-null.
		this.setContentPane(getJContentPane());
		
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); //关闭窗口由 doCancel 询问
		this.addWindowListener(new WindowHandle());
		
		//取配置文件中的数据
		DatasourceIni.getInstance();
		String sTxt = DatasourceIni.getUrlIp();
		txtUrlIp.setText(sTxt);

		sTxt = DatasourceIni.getUserName();
		txtUserName.setText(sTxt);

		sTxt = DatasourceIni.getUrlDataname();
		txtUrlDataname.setText(sTxt);

		txtPassword.setText(DatasourceIni.getPassword());
		
		String sType = DatasourceIni.getConnType();
		if (sType != null){
			connType	= sType;
		}
		// setConnType writes the type's default port into txtUrlPort and the type's dialect into
		// connDialect; a saved port and dialect are put back at the end.
		setConnType();

		// Maps the type to its combo index; a type not in the list falls to index 0 while connType
		// keeps its saved value. Selecting an index other than the current one fires the item
		// listener, so onClickBox runs setConnType again and resets the port field. That is why
		// the saved port is read only afterwards.
		int i = 0;
		if (connType.equals("SQL Server")){
			i = 0;
		} else if (connType.equals("MySQL")){
			i = 1;
		} else if (connType.equals("Oracle")){
			i = 2;
		}
		connTypeBox.setSelectedIndex( i );

		sTxt = DatasourceIni.getUrlPort();
		if (sTxt != null){
			txtUrlPort.setText(sTxt);
		}

		// Applied last so that a saved dialect overrides the one setConnType chose, including the
		// one chosen after the listener ran.
		if (DatasourceIni.getDialect() != null){
			connDialect = DatasourceIni.getDialect();
		}
	}

	private boolean BtnTestUrlClick() {	
		// Tests in two steps: first reach the server's system database, then ask whether the named
		// database exists there. Each outcome shows its own message, and the flag is also
		// returned.
		boolean bFlag = connUrlMaster() ;
		if (bFlag){
			//判断数据库是否存在
			if (!DataConnCfg.isExistDbc(getTxtUrlDataname().getText().trim())){
				JOptionPane.showMessageDialog(this, getTxtUrlDataname().getText().trim() + "数据库不存在!");
				connUrlFlag = false;
			}else{	
				connUrlFlag = true;
				JOptionPane.showMessageDialog(this, "测试通过！");
			}
		}else{
			connUrlFlag = false;				
			JOptionPane.showMessageDialog(this, "测试未通过,请检查连接地址、端口、数据库名、用户名及密码！\r\n" +
												"请检查连接地址所在服务器上是否已安装相应的数据库系统！");
		}
		return connUrlFlag ;	
	}

	private boolean connUrlMaster() {
		//拼接连接服务器系统库（master / INFORMATION_SCHEMA）的字符串
		StringBuilder dbURL = new StringBuilder();
		dbURL.append(connUrl).append("//").append(getTxtUrlIp().getText().trim())
		.append(":").append(getTxtUrlPort().getText().trim()).append("/");
		if (connType.equals("SQL Server")){
			dbURL.append("master");
		}else if (connType.equals("MySQL")){
			dbURL.append("INFORMATION_SCHEMA");
		}else if (connType.equals("Oracle")){
			dbURL.append(getTxtUrlDataname().getText().trim()); //Oracle 没有系统库，连接该数据库的服务名
		}
		String userName = getTxtUserName().getText().trim();
		String userPwd	= getTxtPassword().getText().trim();
	
		DataConnCfg.setConnMaster(null);  //重置原有的主库连接
	
		//判断用户输入的连接参数是否可以连接上数据库服务器
		return DataConnCfg.ConnMaster(this.connType, dbURL.toString(), userName, userPwd);	
	}

	private boolean connUrlFds() {
		StringBuilder dbURL = new StringBuilder();
		dbURL.append(connUrl).append("//").append(getTxtUrlIp().getText().trim())
		.append(":").append(getTxtUrlPort().getText().trim()).append("/")
		.append(getTxtUrlDataname().getText().trim());
		String userName = getTxtUserName().getText().trim();
		String userPwd	= getTxtPassword().getText().trim();
	
		DataConnCfg.setConnFds(null);
	
		return DataConnCfg.ConnFds(this.connType, dbURL.toString(), userName, userPwd);	
	}

	private JPanel getJContentPane() { 
		if(jContentPane == null){	
			jContentPane = new JPanel(){
				public void paintComponent(Graphics g) {					 
					super.paintComponent( g ) ;
				}
			};
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getPaneTop(), BorderLayout.CENTER);	
			jContentPane.add(getBtnPanel(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}
	
	private JPanel getPaneTop(){
		if(jSplitPaneTop == null){
			jSplitPaneTop = new JPanel();
			// With a null layout every child is placed by setBounds in fixed pixels, so moving a
			// control means editing its Rectangle. BorderLayout gives this center panel all the
			// height left above the 34-pixel button bar.
			jSplitPaneTop.setLayout(null);
			jSplitPaneTop.setPreferredSize(new Dimension(10, 300));
			jSplitPaneTop.setBackground(new Color(242,242,242));
		
			{//数据库类型
				int x = start_x;
				int y = start_y;
				Font font_lbl = new Font("宋体", Font.PLAIN, 12);
				JLabel connLable = new JLabel();
				// Labels are 30 pixels high and start 3 pixels above their 25-pixel fields, so the
				// text lines up vertically with each field.
				connLable.setBounds(new Rectangle(x, y-30, 70, 30));
				connLable.setText("数据库");
				connLable.setFont(font_lbl);
				connTypeBox = new JComboBox();
				connTypeBox.addItem("SQL Server");
				connTypeBox.addItem("MySQL");
				connTypeBox.addItem("Oracle");
				connTypeBox.setBounds( new Rectangle(x+60, y-30, 130, 25) ); 
				// JComboBox fires this for both the deselected and the newly selected item, so
				// onClickBox runs twice per change. It reads the current selection each time, so
				// both runs give the same result.
				connTypeBox.addItemListener(new ItemListener() {
			        public void itemStateChanged(ItemEvent e) {
			            onClickBox();
			        }
			    });
		
				lblUrlIp = new JLabel();
				lblUrlIp.setBounds(new Rectangle(x, y-3, 70, 30));
				lblUrlIp.setText("连接地址");  // 连接地址
				lblUrlIp.setFont(font_lbl);
	
				lblUrlPort = new JLabel();
				// In the second column, labels sit at start_x+220 and fields at start_x+280,
				// matching the x offsets used in the field getters.
				lblUrlPort.setBounds(new Rectangle(x+220, y-3, 70, 30)); 
				lblUrlPort.setText("连接端口");  // 连接端口
				lblUrlPort.setFont(font_lbl);
	
				y = y + 30;             
				lblUserName = new JLabel();
				lblUserName.setBounds(new Rectangle(x, y-3, 70, 30));    	
				lblUserName.setText("用 户 名");  // 用户名
				lblUserName.setFont(font_lbl);
	
				lblPassword = new JLabel();
				lblPassword.setBounds(new Rectangle(x+220, y-3, 70, 30));    	
				lblPassword.setText("密    码");  // 密    码
				lblPassword.setFont(font_lbl);
				
				y = y + 30;             
				lblUrlDataname = new JLabel();
				lblUrlDataname.setBounds(new Rectangle(x, y-3, 70, 30));    	
				lblUrlDataname.setText("数据库名");  // 数据库名
				lblUrlDataname.setFont(font_lbl);

		
				jSplitPaneTop.add(connLable, null);
				jSplitPaneTop.add(connTypeBox, null);
				jSplitPaneTop.add(lblUrlIp, null);
				jSplitPaneTop.add(lblUrlPort, null);
				jSplitPaneTop.add(lblUrlDataname, null);
				jSplitPaneTop.add(lblUserName, null);
				jSplitPaneTop.add(lblPassword, null);
	
				jSplitPaneTop.add(getTxtUrlIp(), null);
				jSplitPaneTop.add(getTxtUrlPort(), null);
				jSplitPaneTop.add(getTxtUserName(), null);
				jSplitPaneTop.add(getTxtPassword(), null);
				jSplitPaneTop.add(getTxtUrlDataname(), null);
				jSplitPaneTop.add(getBtnTestUrl(), null);
			}
		
		}
		return jSplitPaneTop;
	}
	
	/**
	 * Each field getter creates its control once and returns the same instance afterwards. Its
	 * bounds place it in the grid set by start_x and start_y.
	 */
	private JTextField getTxtUrlIp() {
		if(txtUrlIp == null){
			txtUrlIp = new JTextField();
			txtUrlIp.setText("");
			txtUrlIp.setBounds(new Rectangle(start_x + 60, start_y, 130, 25));    
		}
		return txtUrlIp;
	}
	
	private JTextField getTxtUrlPort() {
		if(txtUrlPort == null){
			txtUrlPort = new JTextField();
			txtUrlPort.setText("");
			txtUrlPort.setBounds(new Rectangle(start_x + 280, start_y, 100, 25));    
		}
		return txtUrlPort;
	}

	private JTextField getTxtUserName() {
		if(txtUserName == null){
			txtUserName = new JTextField();
			txtUserName.setText("");
			txtUserName.setBounds(new Rectangle(start_x + 60, start_y+30, 130, 25));
		}
		return txtUserName;
	}

	private JTextField getTxtPassword() {
		if(txtPassword == null){
			txtPassword = new JPasswordField();
			txtPassword.setText("");
			txtPassword.setBounds(new Rectangle(start_x + 280, start_y+30, 100, 25));    
		}
		return txtPassword;
	}

	private JTextField getTxtUrlDataname() {
		if(txtUrlDataname == null){
			txtUrlDataname = new JTextField();
			txtUrlDataname.setText("");
			txtUrlDataname.setBounds(new Rectangle(start_x + 60, start_y+60, 130, 25));    
		}
		return txtUrlDataname;
	}

	private JButton getBtnTestUrl() {
		if(BtnTestUrl == null){
			BtnTestUrl = new JButton();
			BtnTestUrl.setBounds(new Rectangle(start_x+280, start_y+60, 100, 25)); 
			BtnTestUrl.setText("测试连接");  
			BtnTestUrl.setMargin(new Insets(1, 1, 1, 1));
			BtnTestUrl.setFocusPainted(false);  
			Font font = new Font("宋体", Font.PLAIN, 12);
			BtnTestUrl.setFont(font);
			BtnTestUrl.addActionListener(this);		
		}
		return BtnTestUrl;
	}
	private void onClickBox() {
		// Takes the type from the selected item's text, so the strings added to the combo box must
		// match the ones setConnType tests.
		connType = connTypeBox.getSelectedItem().toString().trim();
		setConnType();
	}
		
	/**
	 * Sets the URL prefix, dialect and default port for the current type. The port field is
	 * overwritten each time, so a port the user typed is replaced when the type changes. A type
	 * that matches no branch changes nothing.
	 */
	private void setConnType() {
		if (connType.equals("SQL Server")){
			connUrl		= "jdbc:jtds:sqlserver:";
			connDialect	= "org.hibernate.dialect.SQLServerDialect";
			txtUrlPort.setText("1433");
		} else if (connType.equals("MySQL")){
			connUrl		= "jdbc:mysql:";
			connDialect	= "org.hibernate.dialect.MySQLDialect";
			txtUrlPort.setText("3306");
		} else if (connType.equals("Oracle")){
			connUrl		= "jdbc:oracle:thin:@";
			connDialect	= "org.hibernate.dialect.OracleDialect";
			txtUrlPort.setText("1521");
		}
	}


	private JPanel getBtnPanel(){
		if (BtnPanel == null) {
			// A right-aligned flow with a 20-pixel gap puts Save and then Exit at the bottom
			// right.
			FlowLayout flowLayout1 = new FlowLayout();
			BtnPanel = new JPanel(){
				protected void paintComponent( Graphics g ) {
					super.paintComponent( g ) ;	
				}
			};
			BtnPanel.setLayout( flowLayout1 );
			BtnPanel.setBackground(new Color(242,242,242));
			BtnPanel.setPreferredSize(new Dimension(10, 34));
			flowLayout1.setHgap( 20 );
			flowLayout1.setAlignment(FlowLayout.RIGHT);
			BtnPanel.add( getBtnSave(), null);
			BtnPanel.add( getBtnCancel(), null);
		}
		return BtnPanel;
	}
	
	JButton getBtnCancel() {
		if (BtnCancel == null) {
			BtnCancel = new JButton();
			BtnCancel.setText("退出");
			BtnCancel.setPreferredSize(new Dimension(100, 23));
			BtnCancel.addActionListener(this);
		}
		return BtnCancel;
	}

	JButton getBtnSave() {
		if (BtnSave == null) {
			BtnSave = new JButton();
			BtnSave.setText("保存");
			BtnSave.setPreferredSize(new Dimension(100, 23));
			BtnSave.addActionListener(this);
		}
		return BtnSave;
	}

	//按钮事件
	public void actionPerformed(java.awt.event.ActionEvent e) {
		// The getters return the buttons already built during initialize, so these comparisons
		// match against the same instances without creating new ones.
		Object o = e.getSource();
		if (o.equals( getBtnCancel() ))	{
			doCancel();
		}	
		else if (o.equals( getBtnSave() )) {
			doSave();
		}	
		else if (o.equals( getBtnTestUrl() ))  {
			BtnTestUrlClick();
		}
	}	
	
 
    /**
     * OK hides and disposes the frame; Cancel, or closing the dialog, leaves the frame open.
     */
    private void doCancel() {
        if (JOptionPane.showConfirmDialog(this, "是否退出？", "询问", JOptionPane.OK_CANCEL_OPTION) 
                  ==  JOptionPane.OK_OPTION) {
        	this.setVisible(false) ;
        	this.dispose();
        }
	}
	private void doSave() { 	
		//拼接数据库连接字符串
		StringBuilder dbURL = new StringBuilder();
		dbURL.append(connUrl).append("//").append(getTxtUrlIp().getText().trim())
		.append(":").append(getTxtUrlPort().getText().trim()).append("/").append(getTxtUrlDataname().getText().trim());
		
		String userName = getTxtUserName().getText().trim();
		String userPwd	= getTxtPassword().getText().trim();
		
		//保存
		try{
			// Values are set one by one and then written by saveProp. Any exception from these
			// calls is caught, and its message is shown instead of the success dialog.
			DatasourceIni.getInstance();
			DatasourceIni.setConnType(this.connType);
			DatasourceIni.setDriver    (DataConnCfg.getConnDriver(this.connType))	;
			DatasourceIni.setUrl       (dbURL.toString());
			DatasourceIni.setUserName  (userName) ;
			DatasourceIni.setPassword  (userPwd) ;
			DatasourceIni.setDialect  (connDialect) ;
			DatasourceIni.saveProp();
	
			JOptionPane.showMessageDialog(this, "保存成功！");
		}catch(Exception e){
			JOptionPane.showMessageDialog(this, "保存时异常：" + e.getMessage());
		}

	}
}

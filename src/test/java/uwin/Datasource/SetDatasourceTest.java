/*
 * Drives the settings window end to end: each test starts it through its main method, picks the
 * showing frame, and works it by setting fields and clicking buttons on the event thread. Dialogs
 * the window opens are found by polling the open windows, answered by button index, and their
 * message is returned for checking. Saved results are checked by reading the settings file back. A
 * fixture file written before all tests supplies the values the first test expects, and it is
 * deleted after the last.
 */
package uwin.Datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The five jobs of the window, each started through SetDatasource.main. DatasourceIni reads the
 * settings file once per JVM, so job1Start runs first (name order). Surefire runs the tests in
 * target/, where the settings file is written. The MySQL-compatible server is set by the system
 * properties db.host, db.port, db.user and db.password.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetDatasourceTest {
	/**
	 * Relative path, so it resolves against the working directory, the same place DatasourceIni
	 * reads and writes.
	 */
	private static final File INI		= new File("datasource.ini");
	private static final String HOST	= System.getProperty("db.host", "127.0.0.1");
	private static final String PORT	= System.getProperty("db.port", "3306");
	private static final String USER	= System.getProperty("db.user", "root");
	private static final String PWD		= System.getProperty("db.password", "");

	private Frame frame;

	/**
	 * Written before any test so the single load in DatasourceIni picks these values up.
	 */
	@BeforeClass
	public static void saveSetting() throws Exception {
		Properties p = new Properties();
		p.setProperty("connType", "MySQL");
		p.setProperty("url", "jdbc:mysql://localhost:3307/shop");
		p.setProperty("userName", "sa");
		p.setProperty("password", "secret");
		p.setProperty("dialect", "org.hibernate.dialect.MySQL8Dialect");
		try (FileOutputStream out = new FileOutputStream(INI)) {
			p.store(out, null);
		}
	}

	@AfterClass
	public static void removeSetting() {
		INI.delete();
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	public void job1Start() throws Exception {
		start();
		assertEquals("数据源设置...", frame.getTitle());
		// Checks horizontal centring: the frame's middle must lie within one pixel of half the
		// screen width.
		assertEquals(Toolkit.getDefaultToolkit().getScreenSize().width / 2, frame.getX() + frame.getWidth() / 2, 1);
		assertEquals("MySQL", find(frame, JComboBox.class).get(0).getSelectedItem());
		assertFields("localhost", "3307", "sa", "secret", "shop");
		click("保存", 0);
		assertEquals("jdbc:mysql://localhost:3307/shop", saved().getProperty("url"));
		assertEquals("org.hibernate.dialect.MySQL8Dialect", saved().getProperty("dialect"));
	}

	@Test
	public void job2ChooseType() throws Exception {
		start();
		JComboBox<?> box = find(frame, JComboBox.class).get(0);
		// The test expects each type change to refill the port field with that type's default.
		SwingUtilities.invokeAndWait(() -> box.setSelectedItem("Oracle"));
		assertEquals("1521", field(1).getText());
		click("保存", 0);
		assertTrue(saved().getProperty("url").startsWith("jdbc:oracle:thin:@//"));
		assertEquals("org.hibernate.dialect.OracleDialect", saved().getProperty("dialect"));
		SwingUtilities.invokeAndWait(() -> box.setSelectedItem("SQL Server"));
		assertEquals("1433", field(1).getText());
	}

	@Test
	public void job3TestConnection() throws Exception {
		start();
		// Needs a reachable server with a database named test; the three runs cover success, a
		// missing database and a wrong password, in that order.
		fill("test", PWD);
		assertEquals("测试通过！", click("测试连接", 0));
		fill("no_such_db", PWD);
		assertEquals("no_such_db数据库不存在!", click("测试连接", 0));
		fill("test", PWD + "wrong");
		assertTrue(click("测试连接", 0).startsWith("测试未通过"));
	}

	@Test
	public void job4Save() throws Exception {
		start();
		fill("test", PWD);
		assertEquals("保存成功！", click("保存", 0));
		Properties p = saved();
		assertEquals("MySQL", p.getProperty("connType"));
		assertEquals("com.mysql.cj.jdbc.Driver", p.getProperty("driver"));
		assertEquals("jdbc:mysql://" + HOST + ":" + PORT + "/test", p.getProperty("url"));
		assertEquals(USER, p.getProperty("userName"));
		assertEquals(PWD, p.getProperty("password"));
		assertEquals("org.hibernate.dialect.MySQLDialect", p.getProperty("dialect"));
	}

	@Test
	public void job5Exit() throws Exception {
		start();
		// Cancel on the exit prompt must leave the window open, and the window-close event must
		// raise the same prompt.
		assertEquals("是否退出？", click("退出", 1));
		assertTrue(frame.isShowing());
		// invokeLater, not invokeAndWait, because the close handler is expected to show a modal
		// prompt that would block until answer clicks it.
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertEquals("是否退出？", answer(1));
		assertTrue(frame.isShowing());
		click("退出", 0);
		// isDisplayable turns false only after dispose, unlike isShowing, which is also false for
		// a merely hidden window.
		assertFalse(frame.isDisplayable());
	}

	private void start() {
		SetDatasource.main(new String[0]);
		// Frames from earlier tests are disposed and no longer showing, so only the frame just
		// opened matches; if several match, the last one wins.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof SetDatasource && f.isShowing()) {
				frame = f;
			}
		}
	}

	private static Properties saved() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(INI)) {
			p.load(in);
		}
		return p;
	}

	// The text fields in the order the window adds them: address, port, user, password, database.
	private JTextField field(int i) {
		return find(frame, JTextField.class).get(i);
	}

	private void assertFields(String... texts) {
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], field(i).getText());
		}
	}

	private void fill(String database, String password) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			find(frame, JComboBox.class).get(0).setSelectedItem("MySQL");
			String[] texts = { HOST, PORT, USER, password, database };
			for (int i = 0; i < texts.length; i++) {
				field(i).setText(texts[i]);
			}
		});
	}

	// Clicks the window's button, then answers the dialog it opens with its button number answer
	// (0 OK, 1 Cancel) and returns the dialog's message.
	private String click(String button, int answer) throws Exception {
		for (AbstractButton b : find(frame, AbstractButton.class)) {
			if (button.equals(b.getText())) {
				// Queued rather than run directly, so a modal dialog opened by the handler does
				// not block this thread.
				SwingUtilities.invokeLater(b::doClick);
			}
		}
		return answer(answer);
	}

	private static String answer(int answer) throws Exception {
		// Polls up to 300 times at 100 ms intervals, about 30 seconds in all, before failing.
		for (int n = 0; n < 300; n++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// Uses the first option pane in the dialog and clicks its button at the given
					// index.
					JOptionPane pane = find(w, JOptionPane.class).get(0);
					SwingUtilities.invokeAndWait(find(pane, AbstractButton.class).get(answer)::doClick);
					// lets the handler that opened the dialog finish
					SwingUtilities.invokeAndWait(() -> { });
					return pane.getMessage().toString();
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	/**
	 * Depth-first walk through nested containers that collects matches in component order, which
	 * is what gives the field indexes their meaning.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}
}

/*
 * Checks the GUITool window against a freshly built database seeded with two places and two
 * courses. The window is created, driven and disposed on the Swing event thread through
 * invokeAndWait, so each action has finished before the test reads anything back. Each test clicks
 * the window's own fields and buttons, then checks both the stored rows, read with SQL, and the
 * window's list models.
 */
package galrirex.gui;

import static org.junit.Assert.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import galrirex.TestSupport;

/** Drives the window's own components; needs a display (Xvfb in CI). */
public class GUIToolTest {

    private static final String DB = "galrirex_gui";
    private GUITool tool;

    @Before
    public void openWindow() throws Exception {
        TestSupport.freshDatabase(DB);
        TestSupport.exec(DB, "INSERT INTO tvydejny VALUES (1, 'Hlavni'), (2, 'Jizni')",
                "INSERT INTO tchody (Chod_Id, ChodTxt) VALUES (1, 'Obed 1'), (2, 'Obed 2')");
        tool = new GUITool(TestSupport.manager(DB));
        // invokeAndWait blocks until createWindow has run on the event thread, so the fields the
        // tests touch already exist when the first test step starts.
        SwingUtilities.invokeAndWait(tool::createWindow);
    }

    @After
    public void closeWindow() throws Exception {
        // Disposing the frame after each test means the next test gets a new window built on a new
        // database.
        SwingUtilities.invokeAndWait(() -> tool.frame.dispose());
    }

    private void addTerminal(String address) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            tool.address.setText(address);
            tool.type.setSelectedItem(GUIUtils.VYDEJOVY_TERMINAL);
            // Index 1 is the second place, "Jizni", which is stored as place_id 2 in the expected
            // row "18 1 2 1 1".
            tool.place.setSelectedIndex(1);
            tool.addTerminal.doClick();
        });
    }

    @Test
    public void addsTerminalAndRefusesEmptyAddress() throws Exception {
        addTerminal("18");
        // The expected columns are address 18, type 1, place 2, instance 1 and graphical display
        // 1.
        assertEquals("18 1 2 1 1", TestSupport.value(DB,
                "SELECT CONCAT_WS(' ', Adress, Type, place_id, instanceNumber, hasGraphicalDisplay) FROM rtr_terminals"));
        assertEquals(1, tool.terminalModel.getRowCount());
        assertEquals(GUIUtils.VYDEJOVY_TERMINAL, tool.terminalModel.getValueAt(0, 2));

        // A blank address is refused: the table keeps one row, and the message label explains why.
        addTerminal(" ");
        assertEquals("1", TestSupport.value(DB, "SELECT COUNT(*) FROM rtr_terminals"));
        assertEquals("Zadejte adresu terminalu", tool.message.getText());
    }

    @Test
    public void assignsCourseToButton() throws Exception {
        addTerminal("18");
        SwingUtilities.invokeAndWait(() -> {
            tool.buttonNumber.setText("10");
            tool.buttonCourse.setSelectedIndex(0);
            tool.addButton.doClick();
            tool.buttonList.setSelectedIndex(0);
            // After selecting the first list entry, switching to the second course and saving
            // rewrites that button's meal, so the row holds meal_id 2 and the list shows "[2] Obed
            // 2".
            tool.buttonCourse.setSelectedIndex(1);
            tool.saveButton.doClick();
        });
        assertEquals("10 2", TestSupport.value(DB, "SELECT CONCAT_WS(' ', button, meal_id) FROM rtr_buttons "
                + "WHERE terminal_id = (SELECT ID FROM rtr_terminals WHERE Adress = 18)"));
        assertEquals("Tlacitko 10 -> [2] Obed 2", tool.buttonModel.get(0));
    }
}

/*
 * A Swing admin window that edits the router's terminal tables. rtr_terminals is shown in a table;
 * the selected terminal's rtr_meals, rtr_buttons and rtr_messes rows appear in three lists, each
 * with a form and add, save and delete buttons. Each Java list is kept index for index with its
 * Swing model, so a selected row index picks its object, and every load clears both together. Each
 * write runs its SQL and reloads the affected part from the database, and the bottom label shows
 * the outcome. run only queues createWindow on the Swing event thread, where the database is used.
 */
package galrirex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

import galrirex.database.DBManager;

/**
 * Admin window over the router's database: terminals with their meals, buttons and portion-count
 * positions. Every change is written at once; the router reads it at its next start.
 */
public class GUITool implements Runnable {

    static Logger logger = Logger.getLogger(GUITool.class);

    /**
     * Left null by the no-argument constructor; createWindow then creates a default DBManager.
     */
    private DBManager db;
    private GUIUtils utils = new GUIUtils();

    /**
     * Filled in the same order as terminalModel's rows, so a table row index picks its terminal.
     */
    List<GUITerminal> terminals = new ArrayList<GUITerminal>();
    List<GUIMeal> meals = new ArrayList<GUIMeal>();
    List<GUIButton> buttons = new ArrayList<GUIButton>();
    /**
     * messes holds the selected terminal's portion-count positions; chody holds every course from
     * tchody and feeds the three course combos and the lookup in chodOf.
     */
    List<GUIChod> messes = new ArrayList<GUIChod>();
    List<GUIChod> chody = new ArrayList<GUIChod>();

    JFrame frame;
    /**
     * A single space keeps the label's height while no message is shown.
     */
    JLabel message = new JLabel(" ");

    DefaultTableModel terminalModel = new DefaultTableModel(new Object[] {"ID", "Adresa", "Typ",
            "Vydejna", "Mod", "Instance", "Graficky displej"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            // Cells are read-only; terminals change only through the form under the table.
            return false;
        }
    };
    JTable terminalTable = new JTable(terminalModel);
    JTextField address = new JTextField(4);
    JComboBox<String> type = new JComboBox<String>();
    JComboBox<GUIVydejna> place = new JComboBox<GUIVydejna>();
    JTextField mode = new JTextField("0", 4);
    JTextField instance = new JTextField("1", 4);
    JCheckBox graphicalDisplay = new JCheckBox("Graficky displej", true);
    JButton addTerminal = new JButton("Pridat");
    JButton saveTerminal = new JButton("Ulozit");
    JButton deleteTerminal = new JButton("Smazat");

    DefaultListModel<String> mealModel = new DefaultListModel<String>();
    JList<String> mealList = new JList<String>(mealModel);
    JComboBox<GUIChod> mealCourse = new JComboBox<GUIChod>();
    JTextField beep = new JTextField("1", 3);
    JTextField segment = new JTextField("1", 3);
    JTextField cook = new JTextField(6);
    JTextField moreBeep = new JTextField("1", 3);
    JTextField vydejOd = new JTextField(6);
    JTextField vydejDo = new JTextField(6);
    JButton addMeal = new JButton("Pridat");
    JButton saveMeal = new JButton("Ulozit");
    JButton deleteMeal = new JButton("Smazat");

    DefaultListModel<String> buttonModel = new DefaultListModel<String>();
    JList<String> buttonList = new JList<String>(buttonModel);
    JTextField buttonNumber = new JTextField(4);
    JComboBox<GUIChod> buttonCourse = new JComboBox<GUIChod>();
    JButton addButton = new JButton("Pridat");
    JButton saveButton = new JButton("Ulozit");
    JButton deleteButton = new JButton("Smazat");

    DefaultListModel<String> messModel = new DefaultListModel<String>();
    JList<String> messList = new JList<String>(messModel);
    JComboBox<GUIChod> messCourse = new JComboBox<GUIChod>();
    JTextField showPosition = new JTextField(3);
    JCheckBox showRest = new JCheckBox("Zbyva");
    JButton addMess = new JButton("Pridat");
    JButton saveMess = new JButton("Ulozit");
    JButton deleteMess = new JButton("Smazat");

    public GUITool() {
        this(null);
    }

    /** Works over the given database; without one, the router's database.xml is read. */
    public GUITool(DBManager db) {
        this.db = db;
    }

    public void run() {
        // Building the window, and with it opening the database, is queued on the event thread
        // instead of running on the caller's thread.
        SwingUtilities.invokeLater(this::createWindow);
    }

    void createWindow() {
        if (db == null) {
            db = new DBManager();
        }
        // showTerminal maps a terminal's type code back to a combo index through this same array
        // order.
        for (int code : utils.getTerminalTypesArray()) {
            type.addItem(utils.getTerminalName(code));
        }
        // Places and courses are loaded once per window, so later changes to those tables show
        // only in a new window; a failed load is logged and leaves the combo partly filled.
        try (ResultSet rs = query("SELECT Vydejna_Id, VydejnaTxt FROM tvydejny ORDER BY Vydejna_Id")) {
            while (rs.next()) {
                place.addItem(new GUIVydejna(rs.getInt(1), rs.getString(2)));
            }
        } catch (SQLException e) {
            logger.error("Nelze nacist vydejny", e);
        }
        try (ResultSet rs = query("SELECT Chod_Id, ChodTxt FROM tchody ORDER BY Chod_Id")) {
            while (rs.next()) {
                // The same GUIChod object goes into chody and all three combos, so chodOf returns
                // an object the combos hold and setSelectedItem can select it.
                GUIChod chod = new GUIChod(rs.getInt(1), rs.getString(2), 0, 0);
                chody.add(chod);
                mealCourse.addItem(chod);
                buttonCourse.addItem(chod);
                messCourse.addItem(chod);
            }
        } catch (SQLException e) {
            logger.error("Nelze nacist chody", e);
        }

        terminalTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        terminalTable.setPreferredScrollableViewportSize(new Dimension(1200, 150));
        terminalTable.getSelectionModel().addListSelectionListener(e -> {
            // Selection events also arrive while the selection is still changing; only the settled
            // one reloads the form and details.
            if (!e.getValueIsAdjusting()) {
                showTerminal();
            }
        });
        addTerminal.addActionListener(e -> saveTerminal(null));
        saveTerminal.addActionListener(e -> {
            if (selectedTerminal() != null) {
                saveTerminal(selectedTerminal());
            }
        });
        deleteTerminal.addActionListener(e -> {
            GUITerminal t = selectedTerminal();
            // The terminal's meals, buttons and positions are deleted only after its own row was
            // deleted, each by a separate statement.
            if (t != null && write("DELETE FROM rtr_terminals WHERE ID = ?", t.getTerminalID())) {
                write("DELETE FROM rtr_meals WHERE terminal_id = ?", t.getTerminalID());
                write("DELETE FROM rtr_buttons WHERE terminal_id = ?", t.getTerminalID());
                write("DELETE FROM rtr_messes WHERE terminal_id = ?", t.getTerminalID());
                loadTerminals();
            }
        });
        mealList.addListSelectionListener(e -> showMeal());
        addMeal.addActionListener(e -> saveMeal(null));
        saveMeal.addActionListener(e -> {
            if (mealList.getSelectedIndex() >= 0) {
                saveMeal(meals.get(mealList.getSelectedIndex()));
            }
        });
        deleteMeal.addActionListener(e -> {
            if (mealList.getSelectedIndex() >= 0) {
                write("DELETE FROM rtr_meals WHERE ID = ?", meals.get(mealList.getSelectedIndex()).getMealsID());
                loadDetails();
            }
        });
        buttonList.addListSelectionListener(e -> showButton());
        addButton.addActionListener(e -> saveButton(null));
        saveButton.addActionListener(e -> {
            if (buttonList.getSelectedIndex() >= 0) {
                saveButton(buttons.get(buttonList.getSelectedIndex()));
            }
        });
        deleteButton.addActionListener(e -> {
            if (buttonList.getSelectedIndex() >= 0) {
                GUIButton b = buttons.get(buttonList.getSelectedIndex());
                // Buttons are deleted by terminal and button number, not by their row ID.
                write("DELETE FROM rtr_buttons WHERE terminal_id = ? AND button = ?", b.getTerminalID(), b.getButton());
                loadDetails();
            }
        });
        messList.addListSelectionListener(e -> {
            if (messList.getSelectedIndex() >= 0) {
                // Selecting a position copies only its showrest flag into the checkbox; the course
                // and position fields keep what was typed.
                showRest.setSelected(messes.get(messList.getSelectedIndex()).getShowRest() == 1);
            }
        });
        addMess.addActionListener(e -> addMess());
        saveMess.addActionListener(e -> saveMessRest());
        deleteMess.addActionListener(e -> {
            if (messList.getSelectedIndex() >= 0) {
                GUIChod m = messes.get(messList.getSelectedIndex());
                // Positions carry no row ID here, so the row is matched by terminal, course and
                // position.
                write("DELETE FROM rtr_messes WHERE terminal_id = ? AND meal_id = ? AND showposition = ?",
                        selectedTerminal().getTerminalID(), m.getChodId(), m.getShowPosition());
                loadDetails();
            }
        });

        JPanel terminalForm = row(new JLabel("Adresa"), address, new JLabel("Typ"), type, new JLabel("Vydejna"), place,
                new JLabel("Mod"), mode, new JLabel("Instance"), instance, graphicalDisplay,
                addTerminal, saveTerminal, deleteTerminal);
        JPanel top = new JPanel(new BorderLayout());
        top.add(new JScrollPane(terminalTable), BorderLayout.CENTER);
        top.add(terminalForm, BorderLayout.SOUTH);

        // The three detail sections share the window's centre in equal columns.
        JPanel details = new JPanel(new GridLayout(1, 3));
        details.add(section("Jidla terminalu", mealList, row(mealCourse, new JLabel("Pipnuti"), beep,
                new JLabel("Segment"), segment), row(new JLabel("Vice pipnuti"), moreBeep, new JLabel("Kuchar"), cook),
                row(new JLabel("Vydej od"), vydejOd, new JLabel("do"), vydejDo),
                row(addMeal, saveMeal, deleteMeal)));
        details.add(section("Tlacitka", buttonList, row(new JLabel("Tlacitko"), buttonNumber, buttonCourse),
                row(addButton, saveButton, deleteButton)));
        details.add(section("Pocty porci", messList, row(messCourse, new JLabel("Pozice"), showPosition, showRest),
                row(addMess, saveMess, deleteMess)));

        frame = new JFrame("GalriRex - GUITool");
        // Closing disposes only this window rather than exiting the JVM.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(top, BorderLayout.NORTH);
        frame.getContentPane().add(details, BorderLayout.CENTER);
        frame.getContentPane().add(message, BorderLayout.SOUTH);
        // Loading before showing also clears the detail lists, since no terminal is selected yet.
        loadTerminals();
        frame.setSize(1250, 650);
        frame.setVisible(true);
    }

    private static JPanel row(JComponent... components) {
        JPanel panel = new JPanel();
        for (JComponent c : components) {
            panel.add(c);
        }
        return panel;
    }

    private static JPanel section(String title, JList<String> list, JPanel... rows) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(title));
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        // One grid row per form row, stacked under the scrolling list.
        JPanel form = new JPanel(new GridLayout(rows.length, 1));
        for (JPanel r : rows) {
            form.add(r);
        }
        panel.add(form, BorderLayout.SOUTH);
        return panel;
    }

    GUITerminal selectedTerminal() {
        int row = terminalTable.getSelectedRow();
        // No row sorter is set, so view row indexes equal model indexes and match the terminals
        // list.
        return row < 0 ? null : terminals.get(row);
    }

    void loadTerminals() {
        terminals.clear();
        terminalModel.setRowCount(0);
        // Ordered by instance and then address; the list and the table rows share this order.
        try (ResultSet rs = query("SELECT ID, Adress, Type, Mode, instanceNumber, hasGraphicalDisplay, place_id "
                + "FROM rtr_terminals ORDER BY instanceNumber, Adress")) {
            while (rs.next()) {
                GUITerminal t = new GUITerminal(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4),
                        rs.getInt(5), rs.getInt(6), rs.getInt(7));
                terminals.add(t);
                terminalModel.addRow(new Object[] {t.getTerminalID(), t.getAddress(),
                        utils.getTerminalName(t.getType()), placeOf(t.getPlaceID()), t.getMode(),
                        t.getInstanceNumber(), t.getHasGraphicalDisplay() == 1 ? "ano" : "ne"});
            }
        } catch (SQLException e) {
            fail("Nelze nacist terminaly", e);
        }
        // After the reload no row is selected, so this only empties the details; saveTerminal
        // selects its row again afterwards, and the selection listener then shows it.
        loadDetails();
    }

    private Object placeOf(int placeId) {
        for (int i = 0; i < place.getItemCount(); i++) {
            if (place.getItemAt(i).getVydejnaId() == placeId) {
                return place.getItemAt(i);
            }
        }
        // An unknown id comes back as the Integer itself; callers tell the cases apart with
        // instanceof.
        return placeId;
    }

    private GUIChod chodOf(int chodId) {
        for (GUIChod c : chody) {
            if (c.getChodId() == chodId) {
                return c;
            }
        }
        // The placeholder for an unknown course is in no combo, so setSelectedItem with it leaves
        // a non-editable combo's selection as it was.
        return new GUIChod(chodId, "?", 0, 0);
    }

    private void showTerminal() {
        GUITerminal t = selectedTerminal();
        if (t != null) {
            address.setText("" + t.getAddress());
            int[] types = utils.getTerminalTypesArray();
            // Finds the combo index of the terminal's type code; an unknown code leaves the
            // previous selection.
            for (int i = 0; i < types.length; i++) {
                if (types[i] == t.getType()) {
                    type.setSelectedIndex(i);
                }
            }
            Object p = placeOf(t.getPlaceID());
            // A place id with no matching GUIVydejna leaves the place combo unchanged.
            if (p instanceof GUIVydejna) {
                place.setSelectedItem(p);
            }
            mode.setText("" + t.getMode());
            instance.setText("" + t.getInstanceNumber());
            graphicalDisplay.setSelected(t.getHasGraphicalDisplay() == 1);
        }
        // Runs even without a selection, which empties the detail lists.
        loadDetails();
    }

    void loadDetails() {
        meals.clear();
        buttons.clear();
        messes.clear();
        mealModel.clear();
        buttonModel.clear();
        messModel.clear();
        GUITerminal t = selectedTerminal();
        if (t == null) {
            return;
        }
        int id = t.getTerminalID();
        try (ResultSet rs = query("SELECT ID, meal_id, terminal_id, beep, segment, cook, moreBeep, vydejod, vydejdo "
                + "FROM rtr_meals WHERE terminal_id = ? ORDER BY ID", id)) {
            while (rs.next()) {
                GUIMeal m = new GUIMeal(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4), rs.getInt(5),
                        rs.getString(6), rs.getInt(7), rs.getString(8), rs.getString(9));
                meals.add(m);
                mealModel.addElement(chodOf(m.getMealID()) + "  pipnuti " + m.getBeep() + ", segment "
                        + m.getSegment() + ", kuchar " + m.getCook() + ", vice pipnuti " + m.getMoreBeep()
                        + ", vydej " + m.getVydejOd() + " - " + m.getVydejDo());
            }
        } catch (SQLException e) {
            fail("Nelze nacist jidla", e);
        }
        try (ResultSet rs = query("SELECT ID, terminal_id, button, meal_id FROM rtr_buttons WHERE terminal_id = ? "
                + "ORDER BY button", id)) {
            while (rs.next()) {
                GUIButton b = new GUIButton(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4));
                buttons.add(b);
                buttonModel.addElement("Tlacitko " + b.getButton() + " -> " + chodOf(b.getMealID()));
            }
        } catch (SQLException e) {
            fail("Nelze nacist tlacitka", e);
        }
        try (ResultSet rs = query("SELECT meal_id, showrest, showposition FROM rtr_messes WHERE terminal_id = ? "
                + "ORDER BY showposition", id)) {
            while (rs.next()) {
                // The course name comes from chodOf; showrest and showposition fill GUIChod's last
                // two arguments, the same order addMess uses.
                GUIChod m = new GUIChod(rs.getInt(1), chodOf(rs.getInt(1)).getChodTxt(), rs.getInt(2), rs.getInt(3));
                messes.add(m);
                // A line reads e.g. "Pozice 2: ... (zbyva)" when showrest is 1, else ends with
                // "(vydano)".
                messModel.addElement("Pozice " + m.getShowPosition() + ": " + m
                        + (m.getShowRest() == 1 ? " (zbyva)" : " (vydano)"));
            }
        } catch (SQLException e) {
            fail("Nelze nacist pocty porci", e);
        }
    }

    /** Adds a terminal when t is null, else writes the form into t's row. */
    private void saveTerminal(GUITerminal t) {
        // An empty address is caught here; a non-number in address, mode or instance throws below
        // and shows its own message.
        if (address.getText().trim().isEmpty()) {
            message.setText("Zadejte adresu terminalu");
            return;
        }
        GUIVydejna p = (GUIVydejna) place.getSelectedItem();
        try {
            // A new terminal gets ID 0 in the form object; the INSERT leaves the ID out, so the
            // database assigns it.
            GUITerminal form = new GUITerminal(t == null ? 0 : t.getTerminalID(),
                    Integer.parseInt(address.getText().trim()),
                    utils.getSelectedTerminalType(type.getSelectedIndex()),
                    Integer.parseInt(mode.getText().trim()), Integer.parseInt(instance.getText().trim()),
                    graphicalDisplay.isSelected() ? 1 : 0, p == null ? 0 : p.getVydejnaId());
            String sql = t == null
                    ? "INSERT INTO rtr_terminals (Adress, Type, Mode, instanceNumber, hasGraphicalDisplay, place_id) "
                      + "VALUES (?,?,?,?,?,?)"
                    : "UPDATE rtr_terminals SET Adress=?, Type=?, Mode=?, instanceNumber=?, hasGraphicalDisplay=?, "
                      + "place_id=? WHERE ID=?";
            Object[] values = {form.getAddress(), form.getType(), form.getMode(), form.getInstanceNumber(),
                    form.getHasGraphicalDisplay(), form.getPlaceID(), form.getTerminalID()};
            // The insert binds only the first six values, dropping the trailing ID that the
            // UPDATE's WHERE uses.
            if (write(sql, t == null ? java.util.Arrays.copyOf(values, 6) : values)) {
                loadTerminals();
                // The saved terminal is found again by address and instance; if several rows
                // match, the last one stays selected.
                for (int i = 0; i < terminals.size(); i++) {
                    if (terminals.get(i).getAddress() == form.getAddress()
                            && terminals.get(i).getInstanceNumber() == form.getInstanceNumber()) {
                        terminalTable.setRowSelectionInterval(i, i);
                    }
                }
            }
        } catch (NumberFormatException e) {
            message.setText("Adresa, mod a instance musi byt cisla");
        }
    }

    private void showMeal() {
        if (mealList.getSelectedIndex() >= 0) {
            GUIMeal m = meals.get(mealList.getSelectedIndex());
            mealCourse.setSelectedItem(chodOf(m.getMealID()));
            beep.setText("" + m.getBeep());
            segment.setText("" + m.getSegment());
            cook.setText(m.getCook());
            moreBeep.setText("" + m.getMoreBeep());
            vydejOd.setText(m.getVydejOd());
            vydejDo.setText(m.getVydejDo());
        }
    }

    /** Adds a meal to the selected terminal when m is null, else writes the form into m's row. */
    private void saveMeal(GUIMeal m) {
        GUITerminal t = selectedTerminal();
        GUIChod chod = (GUIChod) mealCourse.getSelectedItem();
        if (t == null || chod == null) {
            message.setText("Vyberte terminal a chod");
            return;
        }
        try {
            if (m == null) {
                // A new meal starts with ID 0, which below selects the INSERT.
                m = new GUIMeal(0, 0, 0, 0, 0, null, 0, null, null);
            }
            // The selected meal object is changed before the write; loadDetails rebuilds the list
            // from the database whether or not the write succeeds.
            m.setMealID(chod.getChodId());
            m.setTerminalID(t.getTerminalID());
            m.setBeep(Integer.parseInt(beep.getText().trim()));
            m.setSegment(Integer.parseInt(segment.getText().trim()));
            m.setCook(cook.getText());
            m.setMoreBeep(Integer.parseInt(moreBeep.getText().trim()));
            // An empty time field is stored as NULL.
            m.setVydejOd(vydejOd.getText().trim().isEmpty() ? null : vydejOd.getText().trim());
            m.setVydejDo(vydejDo.getText().trim().isEmpty() ? null : vydejDo.getText().trim());
        } catch (NumberFormatException e) {
            message.setText("Pipnuti, segment a vice pipnuti musi byt cisla");
            return;
        }
        Object[] values = {m.getMealID(), m.getTerminalID(), m.getBeep(), m.getSegment(), m.getCook(),
                m.getMoreBeep(), m.getVydejOd(), m.getVydejDo(), m.getMealsID()};
        if (m.getMealsID() == 0) {
            // copyOf drops the trailing ID for the insert; an update binds all nine values, the ID
            // last for the WHERE.
            write("INSERT INTO rtr_meals (meal_id, terminal_id, beep, segment, cook, moreBeep, vydejod, vydejdo) "
                    + "VALUES (?,?,?,?,?,?,?,?)", java.util.Arrays.copyOf(values, 8));
        } else {
            write("UPDATE rtr_meals SET meal_id=?, terminal_id=?, beep=?, segment=?, cook=?, moreBeep=?, vydejod=?, "
                    + "vydejdo=? WHERE ID=?", values);
        }
        loadDetails();
    }

    private void showButton() {
        if (buttonList.getSelectedIndex() >= 0) {
            GUIButton b = buttons.get(buttonList.getSelectedIndex());
            buttonNumber.setText("" + b.getButton());
            buttonCourse.setSelectedItem(chodOf(b.getMealID()));
        }
    }

    /** Adds a button to the selected terminal when b is null, else gives b the form's number and course. */
    private void saveButton(GUIButton b) {
        GUITerminal t = selectedTerminal();
        GUIChod chod = (GUIChod) buttonCourse.getSelectedItem();
        if (t == null || chod == null || buttonNumber.getText().trim().isEmpty()) {
            message.setText("Vyberte terminal, cislo tlacitka a chod");
            return;
        }
        try {
            int number = Integer.parseInt(buttonNumber.getText().trim());
            if (b == null) {
                // A new button is inserted by terminal, number and course; its row ID is left to
                // the database.
                b = new GUIButton(0, t.getTerminalID(), number, chod.getChodId());
                write("INSERT INTO rtr_buttons (terminal_id, button, meal_id) VALUES (?,?,?)",
                        b.getTerminalID(), b.getButton(), b.getMealID());
            } else {
                // The row is matched by its old number, because the update may change the number
                // itself.
                int oldNumber = b.getButton();
                b.setButton(number);
                b.setMealID(chod.getChodId());
                write("UPDATE rtr_buttons SET button=?, meal_id=? WHERE terminal_id=? AND button=?",
                        b.getButton(), b.getMealID(), b.getTerminalID(), oldNumber);
            }
        } catch (NumberFormatException e) {
            message.setText("Cislo tlacitka musi byt cislo");
            return;
        }
        loadDetails();
    }

    private void addMess() {
        GUITerminal t = selectedTerminal();
        GUIChod chod = (GUIChod) messCourse.getSelectedItem();
        if (t == null || chod == null || showPosition.getText().trim().isEmpty()) {
            message.setText("Vyberte terminal, chod a pozici");
            return;
        }
        try {
            // The form's course, showrest flag and position make a new row; changing a position's
            // course or position takes a delete and an add.
            GUIChod m = new GUIChod(chod.getChodId(), chod.getChodTxt(), showRest.isSelected() ? 1 : 0,
                    Integer.parseInt(showPosition.getText().trim()));
            write("INSERT INTO rtr_messes (terminal_id, meal_id, showrest, showposition) VALUES (?,?,?,?)",
                    t.getTerminalID(), m.getChodId(), m.getShowRest(), m.getShowPosition());
        } catch (NumberFormatException e) {
            message.setText("Pozice musi byt cislo");
            return;
        }
        loadDetails();
    }

    private void saveMessRest() {
        if (messList.getSelectedIndex() >= 0) {
            GUIChod m = messes.get(messList.getSelectedIndex());
            m.setShowRest(showRest.isSelected() ? 1 : 0);
            // Only showrest is updated; the row is found by terminal, course and position.
            write("UPDATE rtr_messes SET showrest=? WHERE terminal_id=? AND meal_id=? AND showposition=?",
                    m.getShowRest(), selectedTerminal().getTerminalID(), m.getChodId(), m.getShowPosition());
            loadDetails();
        }
    }

    /** A statement of the manager's connection with the values bound; null binds as SQL NULL. */
    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        // The Statement is used only to reach the manager's connection and is closed on leaving
        // the block; the PreparedStatement from that connection is returned open for the caller to
        // close.
        try (Statement stm = db.getStatement()) {
            PreparedStatement ps = stm.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                // Parameters are numbered from 1 in the order given, and setObject binds each
                // value by its Java type.
                ps.setObject(i + 1, values[i]);
            }
            return ps;
        }
    }

    private ResultSet query(String sql, Object... values) throws SQLException {
        PreparedStatement ps = prepare(sql, values);
        // closeOnCompletion closes the statement once its ResultSet is closed, so the callers'
        // try-with-resources on the ResultSet releases both.
        ps.closeOnCompletion();
        return ps.executeQuery();
    }

    /** Writes at once. */
    private boolean write(String sql, Object... values) {
        // The statement is closed whether the update succeeds or throws; the boolean lets callers
        // make later steps depend on this write.
        try (PreparedStatement ps = prepare(sql, values)) {
            ps.executeUpdate();
            message.setText("Ulozeno");
            return true;
        } catch (SQLException e) {
            fail("Zapis se nepovedl", e);
            return false;
        }
    }

    private void fail(String text, SQLException e) {
        logger.error(text, e);
        // The error goes to the log and to the bottom label, with the driver's message appended.
        message.setText(text + ": " + e.getMessage());
    }
}

/*
 * Builds and runs the Swing main window of a KLAIM server node. The window covers node setup (work
 * folder, addresses, connection mode), a cube management tab, a test-data generation tab, and
 * progress and memory bars. User actions are sent either straight to the ServerNode or through
 * `controller`, a RemoteCommands that starts as the ServerNode itself and can be swapped with
 * setController. Results come back through the MainFormView callbacks, which reset buttons and
 * refresh the tables. Enabled state moves in cycles: setControlsEnabled, disableExcept and
 * updateEnabledState each set it. A long operation disables the other controls, and its finishing
 * callback re-enables them. The node and cube tables read the `nodes` and `cubes` fields, and
 * showNodes and showTable replace those fields.
 */
package klaim.server.mainform;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.ObjectOutputStream;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.util.concurrent.CancellationException;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;

import klaim.cube.Cube;
import klaim.server.Cluster;
import klaim.server.AccessManager;
import klaim.server.CubeManager;
import klaim.server.RemoteCommands;
import klaim.server.ServerNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainForm extends javax.swing.JFrame implements MainFormView {

    /**
     * Uses one logger named "MainForm" for every instance of the window.
     */
    private static final Logger logger = LoggerFactory.getLogger("MainForm");

    private ServerNode server;
    /**
     * Receives every cube, cluster and generation command. It is the ServerNode until
     * setController replaces it, and toggleConnection puts the ServerNode back after a
     * controller-mode disconnect.
     */
    RemoteCommands controller;
    /**
     * The node table model reads this reference. It is replaced by showNodes, so it can differ
     * from server.nodeList after the constructor.
     */
    Cluster nodes;
    /**
     * The cube table model and the selection handlers read this reference. showTable replaces it,
     * and row indices of cubeTable are used directly as indices into it.
     */
    CubeManager cubes;
    /**
     * Set only by openAccess. disableExcept disposes it, and showAccess fills it only while it and
     * its access panel exist.
     */
    CubeDialog cubeDialog;

    /**
     * Copies the node and cube registries before initComponents, because the table models built
     * there are handed this form and read these fields.
     */
    public MainForm(ServerNode server) {
        this.server = server;
        this.controller = server;
        nodes = server.nodeList;
        cubes = server.cubeRegistry;
        // Every component field is still null until this call, so nothing that touches a control
        // may run before it.
        initComponents();
        ((NodeTableModel) nodeTable.getModel()).fireTableDataChanged();
        // Starts in the cluster-stopped layout: node settings are editable and cube actions are
        // off until toggleCluster or clusterStopped change it.
        setControlsEnabled(false);
        // Showing the frame is queued on the event dispatch thread, so the constructor returns
        // before the window appears.
        EventQueue.invokeLater(()-> {
            setVisible(true);
        });
    }

    @Override
    public void setController(RemoteCommands controller) {
        this.controller = controller;
    }

    /**
     * The stream must be set before showState, which runs on the same controller and presumably
     * needs somewhere to send its output.
     */
    public void connectController(ObjectOutputStream stream) {
        controller.setOutputStream(stream);
        controller.showState();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates every control first and only then wires listeners and layouts. Each listener
        // object is given this form and routes back into one of the package-private handlers
        // below.
        modeGroup = new javax.swing.ButtonGroup();
        workFolderLabel = new javax.swing.JLabel();
        workFolderField = new javax.swing.JTextField();
        workFolderButton = new javax.swing.JButton();
        mainNodeField = new javax.swing.JTextField();
        mainNodeButton = new javax.swing.JButton();
        nodeListLabel = new javax.swing.JLabel();
        nodeScrollPane = new javax.swing.JScrollPane();
        nodeTable = new javax.swing.JTable();
        statusLabel = new javax.swing.JLabel();
        ownAddressField = new javax.swing.JTextField();
        connectButton = new javax.swing.JToggleButton();
        ownAddressLabel = new javax.swing.JLabel();
        mainNodeLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        tabs = new javax.swing.JTabbedPane();
        cubesPanel = new javax.swing.JPanel();
        cubeScroll = new javax.swing.JScrollPane();
        cubeTable = new javax.swing.JTable();
        memoryLabel = new javax.swing.JLabel();
        memoryBar = new javax.swing.JProgressBar();
        createButton = new javax.swing.JButton();
        editButton = new javax.swing.JButton();
        deleteButton = new javax.swing.JButton();
        loadButton = new javax.swing.JToggleButton();
        unloadButton = new javax.swing.JButton();
        accessButton = new javax.swing.JButton();
        testCubePanel = new javax.swing.JPanel();
        cubeSizeLabel = new javax.swing.JLabel();
        cubeSizeSlider = new javax.swing.JSlider();
        cubeSizeField = new javax.swing.JFormattedTextField();
        diskEstimateLabel = new javax.swing.JLabel();
        generateButton = new javax.swing.JToggleButton();
        generateLabel = new javax.swing.JLabel();
        clusterButton = new javax.swing.JToggleButton();
        limitsButton = new javax.swing.JButton();
        controllerRadio = new javax.swing.JRadioButton();
        computeRadio = new javax.swing.JRadioButton();

        // Closing the window exits the JVM; the windowClosing listener below runs before the exit.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("KLAIM");
        setIconImage(new javax.swing.ImageIcon(getClass().getResource("/resources/icon.png")).getImage()); // NOI18N
        setLocationByPlatform(true);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                onWindowClosing(evt);
            }
        });

        workFolderLabel.setText("Рабочая папка:");

        workFolderField.setEditable(false);
        // Both text fields are read-only displays of server state; the only way to change them is
        // through the "Изменить" buttons or the public setters near the end of the class.
        workFolderField.setText(server.getDataDir());

        workFolderButton.setText("Изменить");
        workFolderButton.addActionListener(new ChooseFolderListener(this));

        mainNodeField.setEditable(false);
        mainNodeField.setText(server.getAddress());

        mainNodeButton.setText("Изменить");
        mainNodeButton.addActionListener(new MainNodeListener(this));

        nodeListLabel.setText("Подключённые расчётные узлы:");

        nodeTable.setModel(new NodeTableModel(this));
        nodeTable.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        nodeTable.setFocusable(false);
        nodeTable.setRowSelectionAllowed(false);
        nodeScrollPane.setViewportView(nodeTable);
        // Column 0 gets a renderer built with this form, while columns 2 and 3 only get right
        // alignment from a shared DefaultTableCellRenderer.
        nodeTable.getColumnModel().getColumn(0).setCellRenderer(new NodeCellRenderer(this));
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);
        nodeTable.getColumnModel().getColumn(2).setCellRenderer(renderer);
        nodeTable.getColumnModel().getColumn(3).setCellRenderer(renderer);

        // Registered as a property change listener rather than an action listener, so it reacts to
        // property changes of the field, not only to Enter.
        ownAddressField.addPropertyChangeListener(new OwnAddressListener(this));

        connectButton.setText("Подключиться");
        connectButton.setFocusable(false);
        connectButton.addActionListener(new ConnectListener(this));

        ownAddressLabel.setText("Адрес этого компьютера:");

        mainNodeLabel.setText("Адрес главного узла:");

        cubeTable.setModel(new CubeTableModel(this));
        cubeScroll.setViewportView(cubeTable);

        memoryLabel.setText("Использование ОЗУ");

        // Red is only the starting colour; showMemory repaints the bar green, orange or red
        // according to the load status.
        memoryBar.setForeground(new java.awt.Color(255, 0, 0));
        memoryBar.setStringPainted(true);

        createButton.setText("Создать");
        createButton.addActionListener(new CreateCubeListener(this));

        editButton.setText("Изменить");
        editButton.addActionListener(new EditCubeListener(this));

        deleteButton.setText("Удалить");
        deleteButton.addActionListener(new DeleteCubeListener(this));

        loadButton.setText("Загрузить");
        loadButton.addActionListener(new LoadCubeListener(this));

        unloadButton.setText("Выгрузить");
        unloadButton.addActionListener(new UnloadCubeListener(this));

        accessButton.setText("Доступ");
        accessButton.addActionListener(new AccessListener(this));

        GroupLayout cubesPanelLayout = new GroupLayout(cubesPanel);
        cubesPanel.setLayout(cubesPanelLayout);
        cubesPanelLayout.setHorizontalGroup(
            cubesPanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(cubesPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(cubesPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(cubesPanelLayout.createSequentialGroup()
                            .addComponent(memoryLabel)
                            .addGap(18, 18, 18)
                            .addComponent(memoryBar, GroupLayout.DEFAULT_SIZE, 388, Short.MAX_VALUE))
                        .addGroup(cubesPanelLayout.createSequentialGroup()
                            .addComponent(cubeScroll, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(cubesPanelLayout.createParallelGroup(Alignment.TRAILING)
                                .addComponent(createButton)
                                .addComponent(editButton)
                                .addComponent(deleteButton))
                            .addGroup(cubesPanelLayout.createParallelGroup(Alignment.TRAILING)
                                .addComponent(unloadButton, GroupLayout.PREFERRED_SIZE, 93, GroupLayout.PREFERRED_SIZE)
                                .addComponent(loadButton)
                                .addGroup(Alignment.LEADING, cubesPanelLayout.createSequentialGroup()
                                    .addGap(6, 6, 6)
                                    .addComponent(accessButton, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE)))))
                    .addGap(6, 6, 6))
        );
        // Gives the six cube buttons one common width, the widest preferred width among them, so
        // the two button columns line up.
        cubesPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {editButton, unloadButton, createButton, deleteButton, loadButton, accessButton});

        cubesPanelLayout.setVerticalGroup(
            cubesPanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, cubesPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(cubesPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(cubesPanelLayout.createSequentialGroup()
                            .addGroup(cubesPanelLayout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(createButton)
                                .addComponent(loadButton))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(cubesPanelLayout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(editButton)
                                .addComponent(unloadButton))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(cubesPanelLayout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(accessButton)
                                .addComponent(deleteButton)))
                        .addComponent(cubeScroll, GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE))
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(cubesPanelLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(memoryLabel)
                        .addComponent(memoryBar, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE))
                    .addGap(7, 7, 7))
        );

        tabs.addTab("Управление кубами", cubesPanel);

        cubeSizeLabel.setText("<html>Количество строк исходных данных (млн., оптимальное %d, максимальное %d)");

        // The slider counts millions of source rows, from 1 to 12000. Values set on it outside
        // this range are clamped by its model.
        cubeSizeSlider.setMaximum(12000);
        cubeSizeSlider.setMinimum(1);
        cubeSizeSlider.addChangeListener(new CubeSizeChangeListener(this));
        cubeSizeSlider.addMouseListener(new CubeSizeMouseListener(this));

        cubeSizeField.setHorizontalAlignment(SwingConstants.RIGHT);
        cubeSizeField.setText("1");
        cubeSizeField.setToolTipText("");
        cubeSizeField.setInputVerifier(new CubeSizeVerifier(this));
        // Overrides the "1" text set above with an Integer value of 10. updateDiskEstimate casts
        // the value to Integer, so the value type must stay Integer.
        cubeSizeField.setValue(10);
        cubeSizeField.addPropertyChangeListener(new CubeSizeFieldListener(this));

        // Placeholder text only; updateDiskEstimate rewrites this label whenever the field value
        // changes.
        diskEstimateLabel.setText("Итого объём на диске: 12 000 Гб");

        generateButton.setText("Запустить генерацию");
        generateButton.addActionListener(new GenerateListener(this));

        generateLabel.setText("Сгенерировать тестовые данные для куба TestSales:");

        GroupLayout testCubePanelLayout = new GroupLayout(testCubePanel);
        testCubePanel.setLayout(testCubePanelLayout);
        testCubePanelLayout.setHorizontalGroup(
            testCubePanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(testCubePanelLayout.createSequentialGroup()
                    .addGroup(testCubePanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(testCubePanelLayout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(testCubePanelLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(cubeSizeLabel, GroupLayout.DEFAULT_SIZE, 518, Short.MAX_VALUE)
                                .addGroup(testCubePanelLayout.createSequentialGroup()
                                    .addComponent(generateLabel)
                                    .addGap(0, 0, Short.MAX_VALUE))))
                        .addGroup(testCubePanelLayout.createSequentialGroup()
                            .addGap(6, 6, 6)
                            .addComponent(diskEstimateLabel)
                            .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(generateButton))
                        .addGroup(testCubePanelLayout.createSequentialGroup()
                            .addComponent(cubeSizeSlider, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(cubeSizeField, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE)))
                    .addContainerGap())
        );
        testCubePanelLayout.setVerticalGroup(
            testCubePanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(testCubePanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(generateLabel)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(cubeSizeLabel, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                    .addGap(3, 3, 3)
                    .addGroup(testCubePanelLayout.createParallelGroup(Alignment.CENTER)
                        .addComponent(cubeSizeSlider, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                        .addComponent(cubeSizeField, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE))
                    .addGap(15, 15, 15)
                    .addGroup(testCubePanelLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(diskEstimateLabel)
                        .addComponent(generateButton))
                    .addContainerGap())
        );

        tabs.addTab("Создать тестовый куб", testCubePanel);

        clusterButton.setText("Стартовать  кластер");
        clusterButton.addActionListener(new ClusterListener(this));

        limitsButton.setText("Лимиты");
        limitsButton.addActionListener(new LimitsListener(this));

        modeGroup.add(controllerRadio);
        controllerRadio.setText("как управляющий узел");

        modeGroup.add(computeRadio);
        // Both radio buttons share modeGroup, so at most one is selected. Compute mode is the
        // default when the window opens.
        computeRadio.setSelected(true);
        computeRadio.setText("как вычислительный узел");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(nodeScrollPane)
                        .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(tabs)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(nodeListLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(computeRadio)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(controllerRadio))
                        .addGroup(layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(mainNodeLabel)
                                .addComponent(workFolderLabel)
                                .addComponent(ownAddressLabel))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(workFolderField)
                                .addComponent(mainNodeField)
                                .addComponent(ownAddressField))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(mainNodeButton)
                                .addComponent(connectButton)
                                .addComponent(workFolderButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(statusLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(limitsButton)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(clusterButton)))
                    .addContainerGap())
        );
        // Makes the three buttons at the right of the settings rows one common width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {workFolderButton, mainNodeButton, connectButton});
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(workFolderLabel)
                        .addComponent(workFolderField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(workFolderButton))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(ownAddressLabel)
                        .addComponent(mainNodeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(mainNodeButton))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(mainNodeLabel)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(ownAddressField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(connectButton)))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(controllerRadio)
                                .addComponent(computeRadio, Alignment.TRAILING))
                            .addGap(18, 18, 18))
                        .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                            .addComponent(nodeListLabel)
                            .addGap(4, 4, 4)))
                    .addComponent(nodeScrollPane, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(statusLabel, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(clusterButton)
                            .addComponent(limitsButton)))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(tabs, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Starts the chooser at the current data folder and accepts only directories. The server is
     * flushed whether the user approved a folder or cancelled.
     */
    void chooseWorkFolder(ActionEvent evt) {//GEN-FIRST:event_chooseWorkFolder
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(Paths.get(server.getDataDir()).toFile());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // The data folder changes only on APPROVE_OPTION; cancel or close leaves it as it was.
        if (chooser.showDialog(this, "Выбрать папку") == JFileChooser.APPROVE_OPTION) {
            server.setDataDir(chooser.getSelectedFile().toString());
        }
        server.flush();
    }//GEN-LAST:event_chooseWorkFolder

    /**
     * Rebinds the local HTTPS server to a new address. If binding fails, it rolls back to the old
     * address and restarts on that.
     */
    void changeMainNode(ActionEvent evt) {//GEN-FIRST:event_changeMainNode
        String newAddress = JOptionPane.showInputDialog("Укажите адрес локального компьютера и порт для соединения", 
                server.getAddress());
        // Cancel (null), an empty answer and an unchanged address all do nothing, which avoids
        // restarting the server for no reason.
        if (newAddress != null && !newAddress.isEmpty() && !newAddress.equals(server.getAddress())) {
            // The old address is kept so the catch block can rebind to it if the new one cannot be
            // used.
            String oldAddress = server.getAddress();
            server.setAddress(newAddress);
            try {
                server.stopHttps();
                server.startHttps(false);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(rootPane, ex, "Не удалось стартовать сервер на указанном порту", 
                        JOptionPane.ERROR_MESSAGE);
                server.setAddress(oldAddress);
                try {
                    // Restores service on the old address. If even that fails, the error is
                    // rethrown unchecked, because the node would otherwise be left with no running
                    // server.
                    server.startHttps(false);
                } catch (Exception ex2) {
                    throw new RuntimeException(ex2);
                }
                return;
            }
            // Node tasks are restarted and the node table refreshed only after HTTPS started
            // successfully on the new address.
            server.startNodeTasks(newAddress);
            showNodes(nodes);
        }
    }//GEN-LAST:event_changeMainNode

    /**
     * Handles both directions of the connect toggle. Selected means connect to the main node, as a
     * controller with login and password or as a compute node without them. Deselected means
     * disconnect.
     */
    void toggleConnection(ActionEvent evt) {//GEN-FIRST:event_toggleConnection
        boolean isController = controllerRadio.isSelected();
        if (connectButton.isSelected()) {
            try {
                // Locks every other control while connecting. Both the success and the failure
                // path must re-enable them, through updateEnabledState or through later callbacks.
                disableExcept(connectButton);
                String login = null, password = null;

                if (isController) {
                    JPanel panel = new JPanel();
                    JLabel label = new JLabel("Логин:");
                    JTextField loginField = new JTextField(16);
                    JLabel pass = new JLabel("Пароль:");
                    JPasswordField passField = new JPasswordField(16);
                    panel.add(label);
                    panel.add(loginField);
                    panel.add(pass);
                    panel.add(passField);
                    String[] options = new String[]{"OK", "Отмена"};
                    // The default option is index 1, "Отмена", so only an explicit click on "OK"
                    // (index 0) proceeds. Closing the dialog counts as cancel.
                    int option = JOptionPane.showOptionDialog(null, panel, "Введите логин и пароль",
                            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                            null, options, options[1]);
                    if (option == 0) {
                        login = loginField.getText();
                        password = new String(passField.getPassword());
                    } else {
                        throw new CancellationException(); // вход отменён: кнопки возвращаются, как после ошибки, без сообщения
                    }
                }
                server.connectToMain(isController, login, password);
                connectButton.setText("Отключиться");
                connectButton.setSelected(true);
                if (isController) {
                    // In compute mode the other controls stay disabled after a successful connect.
                    // Only controller mode re-enables them here.
                    updateEnabledState();
                }
            } catch (Exception ex) {
                if (!(ex instanceof CancellationException))
                    JOptionPane.showMessageDialog(rootPane, ex, "Не удалось стартовать локальный узел", JOptionPane.ERROR_MESSAGE);
                // Switches to compute mode only long enough for updateEnabledState to re-enable
                // the node settings controls that it skips while the controller radio is selected.
                // The chosen mode is then restored. Within the ButtonGroup the setSelected(false)
                // calls change nothing alone; the setSelected(true) calls do the switching.
                connectButton.setSelected(false);
                controllerRadio.setSelected(false);
                computeRadio.setSelected(true);
                updateEnabledState();
                controllerRadio.setSelected(isController);
                computeRadio.setSelected(!isController);
            }
        } else {
            try {
                server.disconnectFromMain();
                if (isController) {
                    // After a controller-mode disconnect, commands go to the local ServerNode
                    // again, which is flushed and asked to show its own state.
                    controller = server;
                    server.flush();
                    server.showState();
                }
                // Uses the same temporary compute-mode trick as the failure path above, so
                // updateEnabledState re-enables the node settings before the chosen mode is
                // restored.
                connectButton.setText("Подключиться");
                connectButton.setSelected(false);
                controllerRadio.setSelected(false);
                computeRadio.setSelected(true);
                updateEnabledState();
                controllerRadio.setSelected(isController);
                computeRadio.setSelected(!isController);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(rootPane, ex, "Не удалось соединиться с главным узлом",
                        JOptionPane.ERROR_MESSAGE);
                // On a failed disconnect the button stays in whatever state the click left it, and
                // the controls are re-enabled under the current radio and cluster selection.
                updateEnabledState();
            }
        }
    }//GEN-LAST:event_toggleConnection

    /**
     * Starts generation with the field value in millions of rows. Unselecting asks the controller
     * to stop. The button text and the enabled state come back only through generationFinished.
     */
    void toggleGeneration(ActionEvent evt) {//GEN-FIRST:event_toggleGeneration
        if (generateButton.isSelected()) {
            disableExcept(generateButton);
            generateButton.setText("Остановить генерацию");
            // The value is read through Number rather than Integer, so any numeric value type the
            // field might hold is accepted here.
            controller.startGeneration(((Number) cubeSizeField.getValue()).intValue(), false);
        } else {
            controller.stopGeneration(false);
        }
    }//GEN-LAST:event_toggleGeneration

    @Override
    public void generationFinished() {
        generateButton.setText("Запустить генерацию");
        generateButton.setSelected(false);
        updateEnabledState();
    }

    /**
     * Converts millions of rows into estimated disk use in GiB, at 47.2 bytes per source row and
     * 14 bytes per cube row. For 10 million rows: 10e6 × 47.2 / 2^30 ≈ 0.44 for the source and
     * 10e6 × 14 / 2^30 ≈ 0.13 for the cube, so the total is 0.57.
     */
    void updateDiskEstimate(PropertyChangeEvent evt) {//GEN-FIRST:event_updateDiskEstimate
        int millionRows = (Integer) cubeSizeField.getValue();
        double source = 1.0 * millionRows * 1E06 * 47.2 / 1024 / 1024 / 1024;
        double cube = 1.0 * millionRows * 1E06 * 14 / 1024 / 1024 / 1024;
        // Mirrors the field onto the slider. Setting the slider to the value it already holds
        // fires no change event, and values above 12000 are clamped by the slider model.
        cubeSizeSlider.setValue(millionRows);
        diskEstimateLabel.setText(String.format(
                "Итого объём на диске исходных данных %,.2f Гб, куба %,.2f Гб, всего %,.2f Гб", 
                source, cube, source + cube));
    }//GEN-LAST:event_updateDiskEstimate

    /**
     * A double-click sets the slider to the cluster's RAM capacity estimate, clamped to the
     * slider's range of 1 to 12000.
     */
    void onSliderDoubleClick(MouseEvent evt) {//GEN-FIRST:event_onSliderDoubleClick
        if (evt.getClickCount() == 2) {
            cubeSizeSlider.setValue(nodes.estimateRamCapacity());
        }
    }//GEN-LAST:event_onSliderDoubleClick

    @Override
    public void showSpec(String cubeName, String spec) {
        MessageDialog.show(this, cubeName, spec);
    }

    /**
     * Called when a cube load ends. It resets the load toggle, flushes through the controller, and
     * re-enables the controls that toggleLoad disabled.
     */
    @Override
    public void loadFinished() {
        loadButton.setText("Загрузить");
        loadButton.setSelected(false);
        controller.flush();
        updateEnabledState();
    }

    /**
     * Lets code start the cluster as if the button had been clicked. setSelected alone fires no
     * ActionEvent, so toggleCluster is called directly.
     */
    public void startCluster() {
        clusterButton.setSelected(true);
        toggleCluster(null);
    }

    /**
     * Starting updates the label and switches the controls at once. Stopping needs confirmation,
     * and the label and controls are reset only when clusterStopped is called back.
     */
    void toggleCluster(ActionEvent evt) {//GEN-FIRST:event_toggleCluster
        if (clusterButton.isSelected()) {
            clusterButton.setText("Остановить кластер");
            controller.startCluster();
            setControlsEnabled(true);
        } else {
            if (JOptionPane.showConfirmDialog(rootPane, "Остановить кластер? Все кубы будут выгружены!",
                    "Подтвердите остановку кластера",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == 0) {
                controller.stopCluster();
            } else {
                clusterButton.setSelected(true);
            }
        }
    }//GEN-LAST:event_toggleCluster

    public static boolean isPreparedStatementCached(PreparedStatement obj) {
        return "3414791.1126643791.384038629".contains("" + Cube.statementKey(obj));
    }

    /**
     * Callback after the cluster stops. It is the only place in the form that returns the cluster
     * button to its start label and unselected state.
     */
    @Override
    public void clusterStopped() {
        clusterButton.setText("Стартовать кластер");
        clusterButton.setSelected(false);
        setControlsEnabled(false);
    }

    /**
     * Copies the slider position into the formatted field, which in turn drives the disk estimate.
     */
    void syncCubeSizeField(ChangeEvent evt) {//GEN-FIRST:event_syncCubeSizeField
        cubeSizeField.setValue(cubeSizeSlider.getValue());
    }//GEN-LAST:event_syncCubeSizeField

    /**
     * Passes whatever text the address field holds to server.setMainAddress; nothing checks the
     * format here.
     */
    void applyOwnAddress(PropertyChangeEvent evt) {//GEN-FIRST:event_applyOwnAddress
        server.setMainAddress(ownAddressField.getText());
    }//GEN-LAST:event_applyOwnAddress

    void openLimits(ActionEvent evt) {//GEN-FIRST:event_openLimits
        controller.stop();
    }//GEN-LAST:event_openLimits

    /**
     * Opens a new LimitsPage each time it is called, with the node id, core count and time handed
     * over by the caller.
     */
    @Override
    public void showLimits(int id, int cores, long time) {
        new LimitsPage(id, cores, time).setVisible(true);
    }

    /**
     * Sets the bar value against the maximum last given to setProgressTotal, and shows the
     * estimate text.
     */
    @Override
    public void showProgress(int progress, String estimate) {
        progressBar.setValue(progress);
        progressBar.setString(estimate);
    }

    /**
     * The dialog is assigned before saveUsers, so a showAccess call made meanwhile finds a dialog
     * to fill. setVisible on the modal dialog blocks here until it closes.
     */
    void openAccess(ActionEvent evt) {//GEN-FIRST:event_openAccess
        cubeDialog = new CubeDialog(this);
        controller.saveUsers();
        cubeDialog.setModal(true);
        cubeDialog.setVisible(true);
    }//GEN-LAST:event_openAccess

    /**
     * Unloads the cube in the selected row after confirmation. No row sorter is installed on
     * cubeTable, so the view row equals the index passed to cubes.cubeAt.
     */
    void unloadSelectedCube(ActionEvent evt) {//GEN-FIRST:event_unloadSelectedCube
        int selected = cubeTable.getSelectedRow();
        if (selected < 0) {
            JOptionPane.showMessageDialog(rootPane, "Выберите выгружаемый куб", "Не указан куб",
                    JOptionPane.ERROR_MESSAGE);
        } else {
            String cubeName = cubes.cubeAt(selected).name;
            String caption = "Подтвердите выгрузку куба";
            if (JOptionPane.showConfirmDialog(rootPane, "Выгрузить из памяти куб " + cubeName + " ?", caption,
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == 0) {
                controller.unloadCube(cubeName, false);
            }
        }
    }//GEN-LAST:event_unloadSelectedCube

    /**
     * Selects the cube with the given file name and then starts loading it, as if the load toggle
     * had been pressed. An unknown name shows an error and leaves the toggle untouched.
     */
    public void selectCube(String filename) {
        int idx = cubes.indexOf(filename);
        if (idx < 0) {
            JOptionPane.showMessageDialog(rootPane, "Выберите куб для загрузки", 
                    "Не найден куб " + filename, JOptionPane.ERROR_MESSAGE);
            return;
        } else {
            // The table must have a selected row before toggleLoad runs, because toggleLoad reads
            // the selection and aborts without one.
            cubeTable.setRowSelectionInterval(idx, idx);
        }
        loadButton.setSelected(true);
        toggleLoad(null);
    }

    /**
     * Starts or aborts loading the selected cube. While a load runs, the toggle reads "Прервать"
     * and is the only enabled control, until loadFinished resets it.
     */
    void toggleLoad(ActionEvent evt) {//GEN-FIRST:event_toggleLoad
        if (loadButton.isSelected()) {
            int selected = cubeTable.getSelectedRow();
            if (selected < 0) {
                JOptionPane.showMessageDialog(rootPane, "Выберите куб для загрузки", "Не указан куб",
                        JOptionPane.ERROR_MESSAGE);
                loadButton.setSelected(false);
                return;
            }
            Cube.CubeConfig item = cubes.cubeAt(selected);
            // A memory limit of 0 with a cube that is not free means demo mode. Only an explicit
            // Cancel aborts; closing the dialog returns CLOSED_OPTION and the load goes ahead.
            if (nodes.getMemoryLimit() == 0 && !item.isFree()) {
                if (JOptionPane.showConfirmDialog(rootPane,
                        "Куб будет загружен в демо-режиме (количество запросов к кубу будет ограничено)",
                        "Нет активного лицензионного ключа",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.CANCEL_OPTION) {
                    loadButton.setSelected(false);
                    return;
                }
            }
            // Passing an empty array disables every listed control, including loadButton.
            // loadButton is therefore re-enabled on the next lines so the user can abort.
            disableExcept(new Component[0]);
            loadButton.setText("Прервать");
            loadButton.setEnabled(true);
            controller.loadCube(item.name, false);
        } else {
            controller.stopLoading(false);
        }
    }//GEN-LAST:event_toggleLoad

    @Override
    public void showCube(Cube.CubeConfig cube) {
        EventQueue.invokeLater(() -> {
            CubeInfoDialog dialog = new CubeInfoDialog(this, cube);
            dialog.setVisible(true);
        });
        
    }

    /**
     * Deletes the selected cube's spec and data after two separate confirmations. With no row
     * selected it returns silently.
     */
    void deleteCube(ActionEvent evt) {//GEN-FIRST:event_deleteCube
        int selected = cubeTable.getSelectedRow();
        if (selected < 0) {
            return;
        }
        // Column 0 of the cube table holds the name that deleteCubeSpec receives.
        String filename = (String) cubeTable.getValueAt(selected, 0);
        if (JOptionPane.showConfirmDialog(rootPane, "Полностью удалить спецификацию куба " + filename + 
                " и все его данные? Отмена будет невозможна",
                "Подтвердите удаление куба", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == 0) {
            if (JOptionPane.showConfirmDialog(rootPane, "Подтвердите удаление куба " + filename + 
                    " и всех его данных, отмена будет невозможна! Рекомендуется сделать резервную копию спецификации",
                    "Подтвердите удаление куба", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == 0) {
                controller.deleteCubeSpec(filename, false);
            }
        }
    }//GEN-LAST:event_deleteCube

    /**
     * Asks the controller to open the spec of the cube named in column 0 of the selected row; with
     * no selection it shows an error instead.
     */
    void editCube(ActionEvent evt) {//GEN-FIRST:event_editCube
        int selected = cubeTable.getSelectedRow();
        if (selected < 0) {
            JOptionPane.showMessageDialog(rootPane, "Выберите куб для изменения", "Не выбран куб",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        String cubeName = (String) cubeTable.getValueAt(selected, 0);
        controller.openCubeSpec(cubeName, false);
    }//GEN-LAST:event_editCube

    void createCube(ActionEvent evt) {//GEN-FIRST:event_createCube
        MessageDialog.show(this, "", "");
    }//GEN-LAST:event_createCube

    private void onWindowClosing(WindowEvent evt) {//GEN-FIRST:event_onWindowClosing
    }//GEN-LAST:event_onWindowClosing

    /**
     * Switches between the cluster-stopped layout (false: node settings editable, cube actions
     * off) and the running layout (true: the reverse). The slider, field, tabs, cluster, limits
     * and access controls are left as they are.
     */
    void setControlsEnabled(boolean enabled) {
        workFolderButton.setEnabled(!enabled);
        mainNodeButton.setEnabled(!enabled);
        controllerRadio.setEnabled(!enabled);
        computeRadio.setEnabled(!enabled);
        connectButton.setEnabled(!enabled);
        ownAddressField.setEnabled(!enabled);
        nodeTable.setEnabled(!enabled);
        cubeTable.setEnabled(enabled);
        loadButton.setEnabled(enabled);
        unloadButton.setEnabled(enabled);
        createButton.setEnabled(enabled);
        editButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        generateButton.setEnabled(enabled);
    }

    /**
     * Lists the 20 controls that disableExcept and updateEnabledState work on. A control missing
     * from this array is never touched by those two methods.
     */
    Component[] getControls() {
        return new Component[] {
            workFolderButton, mainNodeButton, ownAddressField, controllerRadio, computeRadio,
            connectButton, nodeTable, cubeSizeSlider, cubeSizeField, generateButton,
            tabs, cubeTable, loadButton, unloadButton, createButton, editButton, deleteButton,
            clusterButton, accessButton, limitsButton
        };
    }

    /**
     * Disables every listed control that is not among the given exceptions. It also disposes any
     * open cube dialog, so no dialog stays open during a long operation.
     */
    public void disableExcept(Component ...exceptions) {
        for (Component comp : getControls()) {
            // the sign bit stays set only while comp matches none of the exceptions
            int found = (1 << 31);
            for (Component exception : exceptions) {
                if (comp == exception) {
                    // Starting from 0x80000000, one shift gives 0x20000000 and a second gives
                    // 0x08000000. Both are positive, so a control listed twice among the
                    // exceptions is still spared.
                    found = (found >>> 2);
                }
            }
            if (found < 0) {
                comp.setEnabled(false);
            }
        }
        if (cubeDialog != null) {
            cubeDialog.dispose();
        }
    }

    /**
     * Re-enables controls according to mode. It only ever enables and never disables, so a skipped
     * control keeps whatever state it had.
     */
    public void updateEnabledState() {
        // Skipped while the controller radio is selected: node settings that must not change in
        // controller mode.
        Component[] exceptions1 = new Component[] {
            workFolderButton, mainNodeButton, ownAddressField, controllerRadio, computeRadio
        };
        // Skipped while the cluster is stopped: the generation and cube actions, which need a
        // running cluster.
        Component[] exceptions2 = new Component[] {
            generateButton, cubeTable, loadButton, unloadButton, createButton, editButton, deleteButton
        };
        // Skipped while the cluster runs: the node connection settings, which must stay fixed
        // while the cluster runs.
        Component[] exceptions3 = new Component[] {
            workFolderButton, mainNodeButton, ownAddressField, connectButton, nodeTable
        };
        component:
        for (Component comp : getControls()) {
            // For example, with the controller radio selected and the cluster stopped,
            // workFolderButton and loadButton are both skipped, while clusterButton and
            // limitsButton are enabled.
            if (controllerRadio.isSelected()) {
                for (Component exception : exceptions1) {
                    if (comp == exception) {
                        continue component;
                    }
                }
            }
            if (!clusterButton.isSelected()) {
                for (Component exception : exceptions2) {
                    if (comp == exception) {
                        continue component;
                    }
                }
            } else {
                for (Component exception : exceptions3) {
                    if (comp == exception) {
                        continue component;
                    }
                }
            }
            comp.setEnabled(true);
        }
    }

    /**
     * Replaces the cube registry that the cube table model reads, then makes the table reload all
     * rows from it.
     */
    @Override
    public void showTable(CubeManager table) {
        cubes = table;
        ((CubeTableModel) cubeTable.getModel()).fireTableDataChanged();
    }

    /**
     * Replaces the node list that the node table model reads and makes the table reload.
     * changeMainNode also calls it after restarting node tasks.
     */
    @Override
    public void showNodes(Cluster nodes) {
        this.nodes = nodes;
        ((NodeTableModel) nodeTable.getModel()).fireTableDataChanged();
    }

    /**
     * Empties the bar by setting both maximum and value to 0. A null description hides the text;
     * any other description is shown on the bar.
     */
    @Override
    public void resetProgress(String description) {
        progressBar.setMaximum(0);
        progressBar.setValue(0);
        if (description == null) {
            progressBar.setStringPainted(false);
        } else {
            progressBar.setString(description);
            progressBar.setStringPainted(true);
        }
    }

    @Override
    public void setProgressTotal(int maxValue) {
        progressBar.setMaximum(maxValue);
        progressBar.setString("оценка...");
        progressBar.setStringPainted(true);
    }

    /**
     * The text shows usedMemory as a share of totalMemory, capped at 100, and memoryUse × 100 as
     * the unloaded share. For total 8000 and used 2000 it shows 25.0%; for used 10000 it shows
     * 100.0%. The bar colour follows the status.
     */
    @Override
    public void showMemory(int totalMemory, int minMemory, int usedMemory,
            double memoryUse, ServerNode.LoadStatus status) {
        memoryBar.setMaximum(totalMemory);
        memoryBar.setValue(usedMemory);
        if (usedMemory > 0) {
            memoryBar.setString(String.format("%.1f%% объёма занято, %.1f%% выгружено",
                    Math.min(100, 100.0 * usedMemory / totalMemory),
                    100.0 * memoryUse));
            switch (status) {
                case OK:
                    memoryBar.setForeground(new Color(0, 150, 0));
                    break;
                case NotEnough:
                    memoryBar.setForeground(new Color(255, 150, 0));
                    break;
                case Critical:
                    memoryBar.setForeground(new Color(255, 0, 0));
                    break;
            }
        } else {
            // With nothing used, the bar keeps its last colour and shows only "0 %".
            memoryBar.setString("0 %");
        }
        memoryBar.setStringPainted(true);
    }

    /**
     * Queues a modal information message on the event dispatch thread with no parent frame, so any
     * thread may call it.
     */
    @Override
    public void showInfo(String caption, Object text) {
        EventQueue.invokeLater(() -> {
            JOptionPane.showMessageDialog(null, text, caption, JOptionPane.INFORMATION_MESSAGE);
        });
        
    }

    /**
     * Works like showInfo but shows an error message; it is also safe to call from threads other
     * than the event dispatch thread.
     */
    @Override
    public void showError(String caption, Object text) {
        EventQueue.invokeLater(() -> {
            JOptionPane.showMessageDialog(null, text, caption, JOptionPane.ERROR_MESSAGE);
        });
                
    }


    public void setMainNodeText(String address) {
        mainNodeField.setText(address);
    }

    public void setOwnAddressText(String address) {
        ownAddressField.setText(address);
    }

    public void setWorkFolderText(String text) {
        workFolderField.setText(text);
    }

    /**
     * Does nothing unless the access dialog from openAccess exists and has an access panel. Access
     * data arriving with no dialog open is dropped.
     */
    @Override
    public void showAccess(AccessManager accessor) {
        if (cubeDialog != null && cubeDialog.accessPanel != null) {
            cubeDialog.accessPanel.setAccess(accessor);
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton accessButton;
    private javax.swing.JButton createButton;
    private javax.swing.JPanel cubesPanel;
    javax.swing.JSlider cubeSizeSlider;
    private javax.swing.JFormattedTextField cubeSizeField;
    JLabel cubeSizeLabel;
    public javax.swing.JTable cubeTable;
    private javax.swing.JScrollPane cubeScroll;
    private javax.swing.JToggleButton clusterButton;
    JButton workFolderButton;
    private javax.swing.JRadioButton computeRadio;
    private javax.swing.JRadioButton controllerRadio;
    JToggleButton connectButton;
    private javax.swing.JButton deleteButton;
    javax.swing.JLabel diskEstimateLabel;
    private javax.swing.JButton editButton;
    javax.swing.JToggleButton generateButton;
    private javax.swing.JLabel generateLabel;
    JLabel workFolderLabel;
    public javax.swing.JTextField workFolderField;
    private javax.swing.JLabel ownAddressLabel;
    public javax.swing.JTextField ownAddressField;
    private JLabel mainNodeLabel;
    public javax.swing.JTextField mainNodeField;
    JButton mainNodeButton;
    javax.swing.JScrollPane nodeScrollPane;
    JLabel nodeListLabel;
    private javax.swing.JButton limitsButton;
    private javax.swing.JLabel memoryLabel;
    private javax.swing.JToggleButton loadButton;
    private javax.swing.JProgressBar memoryBar;
    private javax.swing.ButtonGroup modeGroup;
    public javax.swing.JTable nodeTable;
    private javax.swing.JProgressBar progressBar;
    JLabel statusLabel;
    private javax.swing.JTabbedPane tabs;
    private javax.swing.JPanel testCubePanel;
    private javax.swing.JButton unloadButton;
    // End of variables declaration//GEN-END:variables
}

/*
 * Runs one node of a cube-computing cluster: it serves HTTPS endpoints that require client
 * certificates and Basic logins, keeps the node list and the cube registry, and fans work out to
 * nodes as ServerTask threads that it joins and whose errors it merges. A node either acts as the
 * main node and accepts others through connectNode, or attaches itself to a main node through
 * connectToMain. Attaching swaps its HTTPS listener for a raw socket that receives serialized
 * tasks. Long jobs (test data generation, cube loading) run on background threads and share
 * progress counters, the static status text and the busy flags that block a second job. Users,
 * roles and per-cube settings are stored as AES-sealed serialized objects, and every state change
 * is pushed to whichever view is current.
 */
package klaim.server;

import com.sun.management.OperatingSystemMXBean;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.awt.HeadlessException;
import java.awt.SplashScreen;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import klaim.Klaim;
import klaim.cube.Cube;
import klaim.cube.Cube.CubeConfig;
import klaim.cube.CubeEnvironment;
import klaim.cube.CubeQuery;
import klaim.cube.Dimension;
import klaim.cube.Tag;
import klaim.cube.loaders.ConnectionConfig;
import klaim.server.handler.CalcDimensionsHandler;
import klaim.server.handler.ClientCommandHandler;
import klaim.server.handler.CommandHandler;
import klaim.server.handler.CorrectDimensionHandler;
import klaim.server.handler.CubesInfoHandler;
import klaim.server.handler.DeleteHandler;
import klaim.server.handler.FilterDimHandler;
import klaim.server.handler.FilterHandler;
import klaim.server.handler.FindHandler;
import klaim.server.handler.GroupHandler;
import klaim.server.handler.QueryHandler;
import klaim.server.handler.SaveStatusHandler;
import klaim.server.handler.StatusHandler;
import klaim.server.mainform.ControlNodeView;
import klaim.server.mainform.MainForm;
import klaim.server.mainform.MainFormView;
import klaim.server.mainform.ViewFactory;
import klaim.server.task.AddTupleTask;
import klaim.server.task.CloseTask;
import klaim.server.task.DropTask;
import klaim.server.task.ExitTask;
import klaim.server.task.GenerateTask;
import klaim.server.task.GetTask;
import klaim.server.task.InsertTask;
import klaim.server.task.ListTask;
import klaim.server.task.LoadCubeTask;
import klaim.server.task.ParamTask;
import klaim.server.task.QueryTask;
import klaim.server.task.RemoveTask;
import klaim.server.task.ReplaceTask;
import klaim.server.task.ServerTask;
import klaim.server.task.StartTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerNode implements RemoteCommands {

	private static final Logger logger = LoggerFactory.getLogger("Server");

	/**
	 * Set from the debugmode= start argument; it is static, so one value serves the whole process.
	 */
	public static String debugMode = "";
	/**
	 * Filled lazily by getUsers from users.ksv; it stays null until the first call, and saveUsers
	 * writes nothing while it is null.
	 */
	AccessManager userStore;
	/**
	 * Receives every update. It is the local form, or a ControlNodeView while a control node is
	 * attached (see connectNode and disconnectNode), or null when no form exists.
	 */
	public MainFormView view;
	/**
	 * Created only when SplashScreen.getSplashScreen does not throw HeadlessException and noform
	 * was not given; it is kept while view points elsewhere, so disconnectNode can switch back to
	 * it.
	 */
	public MainForm localView;
	final static int maxRetries = 6;

	final static int defaultMainPort = 3300;
	final static int proxyPort = 40000;
	final static int buildNumber = 731;
	/**
	 * Opened by connectToMain on this node's own port after HTTPS is stopped, and closed by
	 * closeMainConnection; it is non-null only while attached to a main node.
	 */
	ServerSocket serverSocket;
	/**
	 * Cleared before the socket is closed, so the accepting thread can tell a deliberate shutdown
	 * from a failure.
	 */
	Thread acceptThread = null;
	HttpsServer httpsServer;
	HttpServer httpServer;
	/**
	 * Rebuilt by each startHttps call from the keystore; sendToMainServer reuses it for outgoing
	 * calls, so HTTPS must have started at least once before connecting.
	 */
	SSLContext sslContext;
	SecretKey secretKey;
	/**
	 * One Cipher shared by every seal and unseal; getCipher re-initialises it for each use.
	 */
	Cipher cipher;
	private String dataDir;

	private String cacheDirName;

	private String address;
	private String mainAddress;
	public Cluster nodeList;
	public CubeManager cubeRegistry;
	/**
	 * Static limits where -1 means not given; the constructor fills them from start arguments or
	 * from the machine.
	 */
	public static int maxProcessors = -1;
	public static long maxMemory = -1;
	/**
	 * Work units of the current job: addProgressTotal grows the total, updateProgress adds
	 * finished steps capped at the total, and resetProgress zeroes both.
	 */
	int progressTotal;
	int progressDone;
	String estimate;
	/**
	 * Cluster-wide sums that recalcStatus rebuilds from every node's reported usage.
	 */
	long totalMemory = 0;
	long usedMemory = 0;
	long totalCapacity = 0;
	long freeCapacity = 0;
	LoadStatus loadStatus;
	/**
	 * The task currently inside buildCube; disconnectFromMain adds an error to it before
	 * interrupting threads.
	 */
	ServerTask currentTask;
	/**
	 * Tasks that a generation or a load is waiting on; while it is non-empty isBusy reports true,
	 * and the job clears it after joining them all.
	 */
	List<ServerTask> activeTasks = new ArrayList<>();
	List<Thread> threads = new ArrayList<>();
	long startTime;
	/**
	 * Together with loadingCube and activeTasks, these flags make isBusy refuse a second
	 * generation or load while one is running.
	 */
	boolean generating;
	boolean loadingCube;
	/**
	 * Static text that background jobs overwrite or append to, so it reflects whichever job wrote
	 * last.
	 */
	public static String status = "";
	/**
	 * Cached block size in bytes; it is -1 until getBlockSize or setDataDir computes it.
	 */
	private static int blockSize = -1;
	/**
	 * Factor applied to the file store block size: a 4096-byte block gives 4096 * 512 = 2097152
	 * bytes.
	 */
	public static int blockMultiplier = 512;

	public int queryWaitThreshold = 3;

	public TicketRegistry tickets = new TicketRegistry();

	public ServerNode() {
		// Every failure, checked or not, leaves the constructor through sneakyThrow at the end.
		try {
			boolean autoAddress = true;
			SplashScreen splashScreen = null;
			boolean useForm = false;
			// A HeadlessException here means there is no display, so the node runs without a form.
			try {
				splashScreen = SplashScreen.getSplashScreen();
				useForm = true;
			} catch (HeadlessException e) {
			}

			// Cube to select once the cluster has started; it is honoured only when a form exists.
			String cubeName = null;
			if (Klaim.args != null) {
				// Keys match by case-insensitive prefix, and each value is the text between the
				// first and second '=', so dir=a=b yields a.
				for (String s : Klaim.args)
					if (s.toLowerCase().startsWith("dir="))
						dataDir = s.split("=")[1];
					else if (s.toLowerCase().startsWith("address=")) {
						address = s.split("=")[1];
						// An explicit address also fixes the port, so startHttps binds that port
						// instead of scanning.
						autoAddress = false;
					} else if (s.toLowerCase().startsWith("maxprocessors="))
						maxProcessors = Integer.parseInt(s.split("=")[1]);
					else if (s.toLowerCase().startsWith("maxmemory="))
						maxMemory = Long.parseLong(s.split("=")[1]);
					else if (s.toLowerCase().startsWith("server="))
						mainAddress = s.split("=")[1];
					else if (s.toLowerCase().startsWith("debugmode="))
						debugMode = s.split("=")[1];
					else if (s.toLowerCase().startsWith("noform")) {
						// noform turns the form off even when a display exists, and closes any
						// splash screen.
						useForm = false;
						if (splashScreen != null)
							splashScreen.close();
					} else if (s.toLowerCase().startsWith("loadcube="))
						cubeName = s.split("=")[1];
			}
			// The data folder defaults to cubes under the environment home; setDataDir also
			// computes the block size for that folder's file store.
			if (dataDir == null)
				setDataDir(Paths.get(CubeEnvironment.getHomeDir() + "/cubes").toAbsolutePath().toString());
			// Provisional address on the first port of the scan range; startHttps replaces it when
			// no address was given.
			if (address == null)
				address = findLocalAddress(16678);
			// Both limits fall back to what the machine reports when no argument set them.
			if (maxProcessors < 0)
				maxProcessors = getMaxProcessors();
			if (maxMemory < 0)
				maxMemory = getMemoryLimit();
			// Refreshed before the Cluster below is built, so the Cluster receives the current
			// memory limit.
			CubeEnvironment.refresh();
			try {
				// If the listener cannot bind or cannot load its keystore, the process exits with
				// status 1.
				startHttps(autoAddress);
			} catch (Exception ex) {
				showError("Не удалось стартовать локальный узел", ex);
				System.exit(1);
			}
			// cubeRegistry and nodeList are still null while startHttps runs; they are created
			// here, before the form is built.
			cubeRegistry = new CubeManager(this);
			nodeList = new Cluster(this, CubeEnvironment.getMemoryLimit());
			cacheDirName = "cache";
			if (useForm)
				localView = new MainForm(this);
			view = localView;
			// Stored in a static field of Cube, so it is shared by all cubes in the process.
			Cube.server = this;
			// With server= given, the node attaches to that main node at start-up with no login,
			// and a failure ends the process.
			if (mainAddress != null && !mainAddress.isEmpty())
				try {
					connectToMain(false, null, null);
				} catch (Exception ex) {
					showError("Не удалось подключиться к главному узлу", ex);
					System.exit(1);
				}
			// With loadcube= and a form, the cluster is started from the form, and the cube is
			// selected only once nodeList.started turns true. The flag is polled once a second
			// with no time limit.
			if (useForm && cubeName != null) {
				localView.startCluster();
				while (!nodeList.started)
					Thread.sleep(1000);
				localView.selectCube(cubeName);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private boolean mapNetworkDrive() {
		String path = CubeEnvironment.getHomeDir();
		if (path.startsWith("//") || path.startsWith("\\\\"))
			return true;
		String letter = path.substring(0, 1);
		if (!":".equals(path.substring(1, 2)))
			return true;
		List<String> command = Arrays.asList("cmd", "/c", "net", "use", letter + ":");
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			process.getOutputStream().close();
			StringBuilder sb = new StringBuilder();
			String line;
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				while ((line = r.readLine()) != null)
					sb.append(line).append("\r\n");
			}
			return process.waitFor() == 0;
		} catch (Exception ex) {
			return true;
		}
	}

	/**
	 * Computes the block size lazily from the first file store of the file system that holds the
	 * relative path lib, not from the data folder; an I/O error becomes a RuntimeException.
	 */
	public static int getBlockSize() {
		if (blockSize < 0)
			try {
				blockSize = (int) Paths.get("lib").getFileSystem().getFileStores().iterator().next().getBlockSize()
						* blockMultiplier;
				logger.info("Block size: " + blockSize);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		return blockSize;
	}

	@Override
	public void setOutputStream(ObjectOutputStream stream) {
		throw new UnsupportedOperationException("Может вызываться только на прокси");
	}

	@Override
	public void reset() {
		((ControlNodeView) view).reset();
	}

	public String getDataDir() {
		return dataDir;
	}

	/**
	 * Data folder with a trailing separator; it is prefixed to cube names to build paths such as
	 * <data>/Name.kcs.
	 */
	public String getDataPath() {
		return getDataDir() + File.separator;
	}

	public String getCacheName() {
		return cacheDirName;
	}

	@Override
	public void flush() {
		// Re-reads the cube registry before redrawing; jobs and spec edits call this at their end.
		cubeRegistry.refresh();
		if (view != null)
			view.showTable(cubeRegistry);
	}

	public String getAddress() {
		return address;
	}

	public String getMainAddress() {
		return mainAddress;
	}

	public void setDataDir(String path) {
		dataDir = path;
		// The block size comes from the first file store of the path's file system; on an I/O
		// error a 4096-byte block is assumed.
		try {
			blockSize = (int) Paths.get(path).getFileSystem().getFileStores().iterator().next().getBlockSize()
					* blockMultiplier;
		} catch (IOException ex) {
			blockSize = 4096 * blockMultiplier;
		}
		// localView is still null during construction, so the form is updated only on later calls.
		if (localView != null)
			localView.setWorkFolderText(path);
	}

	public void setAddress(String address) {
		this.address = address;
		if (localView != null)
			localView.setMainNodeText(address);
	}

	public void setMainAddress(String address) {
		this.mainAddress = address;
		if (localView != null)
			localView.setOwnAddressText(address);
	}

	/**
	 * Uses availableProcessors unless maxProcessors is positive; for example, 8 cores with
	 * maxprocessors=4 gives 4.
	 */
	int getMaxProcessors() {
		int result = Runtime.getRuntime().availableProcessors();
		if (maxProcessors > 0)
			result = maxProcessors;
		return result;
	}

	long getFreeSpace() {
		return Paths.get(getDataDir()).toFile().getFreeSpace();
	}

	long getMemoryLimit() {
		long result = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getFreePhysicalMemorySize();
		// Takes the smaller of free physical memory and the JVM heap ceiling, so 6 GB free and a 4
		// GB heap give 4 GB; a positive maxMemory overrides both.
		result = Math.min(result, Runtime.getRuntime().maxMemory());
		if (maxMemory > 0)
			result = maxMemory;
		return result;
	}

	void addNode(ServerEntry server) {
		nodeList.addNode(server);
		if (view != null)
			view.showNodes(nodeList);
	}

	@Override
	public void connect(ServerEntry server) {
		nodeList.replaceNode(server);
		if (view != null)
			view.showNodes(nodeList);
	}

	/**
	 * Synchronized, so usage reports arriving on different threads update and re-sum one at a
	 * time.
	 */
	public synchronized void updateCubeUsage(String server, long totalMemory, long usedMemory, long totalCapacity,
			long freeCapacity) {
		nodeList.getNode(server).setUsage(totalMemory, usedMemory, totalCapacity, freeCapacity);
		recalcStatus();
	}

	public void recalcStatus() {
		freeCapacity = 0;
		totalCapacity = 0;
		usedMemory = 0;
		totalMemory = 0;
		for (ServerEntry si : nodeList.nodes) {
			totalMemory += si.totalMemory;
			usedMemory += si.usedMemory;
			totalCapacity += si.totalCapacity;
			freeCapacity += si.freeCapacity;
		}
		// Share of cluster capacity in use: 100 GB total with 30 GB free gives 0.7, which is
		// NotEnough. When no capacity is reported (total 0) the ratio is NaN; NaN fails both
		// comparisons, so the result is Critical.
		double memUse = 1 - 1.0 * freeCapacity / totalCapacity;
		if (memUse < 0.2)
			loadStatus = LoadStatus.OK;
		else if (memUse < 0.8)
			loadStatus = LoadStatus.NotEnough;
		else
			loadStatus = LoadStatus.Critical;
		// Sizes are shown in MB; the second figure is the per-node minimum memory times the node
		// count.
		if (view != null)
			view.showMemory((int) (totalMemory / 1024 / 1024),
					(int) (nodeList.getMinMemory() * nodeList.getNodeCount() / 1024 / 1024),
					(int) (usedMemory / 1024 / 1024), memUse, loadStatus);
	}

	public void showMessage(String title, Object caption) {
		// SLF4J treats title as the message pattern and caption as its argument, so caption is
		// logged only if title contains {}.
		logger.info(title, caption);
		if (view != null)
			view.showInfo(title, caption);
	}

	public void showError(String title, Object caption, boolean... rethrow) {
		logger.info(title, caption);
		if (view != null)
			view.showError(title, caption);
		// With rethrow true the error is also thrown as a RuntimeException, wrapping caption when
		// it is an Exception and using its text otherwise; callers pass their block flag here so
		// the failure reaches them as an exception.
		if (rethrow.length > 0 && rethrow[0]) {
			if (caption instanceof Exception)
				throw new RuntimeException((Exception) caption);
			throw new RuntimeException(caption.toString());
		}
	}

	/**
	 * Picks an address with three dots from an up, non-loopback interface, giving a.b.c.d:16678
	 * for port 16678, and falls back to localhost. The break leaves only the inner loop, so the
	 * last matching interface wins.
	 */
	private String findLocalAddress(int basePort) {
		String result = "localhost:" + String.valueOf(basePort);
		try {
			for (Enumeration<NetworkInterface> ifaces = NetworkInterface
					.getNetworkInterfaces(); ifaces.hasMoreElements();) {
				NetworkInterface iface = ifaces.nextElement();
				if (!iface.isUp() || iface.isLoopback())
					continue;
				for (Enumeration<InetAddress> adrs = iface.getInetAddresses(); adrs.hasMoreElements();) {
					InetAddress addr = adrs.nextElement();
					if (!addr.isAnyLocalAddress() && !addr.isLoopbackAddress() && !addr.isMulticastAddress()
							&& addr.getHostAddress().matches(".*\\..*\\..*\\..*")) {
						result = addr.getHostAddress() + ":" + String.valueOf(basePort);
						break;
					}
				}
			}
			return result;
		} catch (Exception ex) {
			// On failure the exception message is returned in place of an address.
			return ex.getMessage();
		}
	}

	public void startHttp(boolean resolveAddress) {
		try {
			HttpServer httpServer = null;
			if (resolveAddress) {
				// Tries ports 16678 through 16687 in turn and keeps the first one that binds; the
				// address is then rebuilt with that port.
				int portNumber = 16678;
				while (portNumber < 16688)
					try {
						httpServer = HttpServer.create(new InetSocketAddress(portNumber), 0);
						break;
					} catch (IOException ex) {
						portNumber++;
					}
				if (httpServer == null)
					throw new IOException("Не найден свободный порт в диапазоне 16678-16688");
				setAddress(findLocalAddress(portNumber));
			} else
				httpServer = HttpServer.create(new InetSocketAddress(Integer.valueOf(getAddress().split(":")[1])), 0);
			// Any previous plain server is stopped only after the new one has been created.
			if (this.httpServer != null)
				this.httpServer.stop(0);
			this.httpServer = httpServer;
			// Plain HTTP exposes a subset of the HTTPS contexts and sets no authenticators.
			this.httpServer.createContext("/", new StatusHandler(this));
			this.httpServer.createContext("/connect", new CommandHandler(this));
			this.httpServer.createContext("/connectproxy", new CommandHandler(this));
			this.httpServer.createContext("/disconnect", new ClientCommandHandler(this));
			this.httpServer.createContext("/cubesinfo", new CubesInfoHandler(this));
			this.httpServer.createContext("/query", new QueryHandler(this));
			this.httpServer.createContext("/find", new FindHandler(this));
			this.httpServer.createContext("/filter", new FilterHandler(this));
			this.httpServer.createContext("/grouplevels", new FilterDimHandler(this));
			this.httpServer.createContext("/savestatus", new SaveStatusHandler(this));
			// One worker thread per available processor serves requests.
			this.httpServer.setExecutor(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()));
			this.httpServer.start();
			logger.info("HTTP server started at " + address);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public void startHttps(boolean resolveAddress) {
		try {
			HttpsServer httpsServer = null;
			if (resolveAddress) {
				// Same port scan as startHttp, covering 16678 through 16687.
				int portNumber = 16678;
				while (portNumber < 16688)
					try {
						httpsServer = HttpsServer.create(new InetSocketAddress(portNumber), 0);
						break;
					} catch (IOException ex) {
						portNumber++;
					}
				if (httpsServer == null)
					throw new IOException("Не найден свободный порт в диапазоне 16678-16688");
				setAddress(findLocalAddress(portNumber));
			} else
				httpsServer = HttpsServer.create(new InetSocketAddress(Integer.valueOf(getAddress().split(":")[1])), 0);
			if (this.httpsServer != null)
				this.httpsServer.stop(0);
			this.httpsServer = httpsServer;
			sslContext = SSLContext.getInstance("TLS");
			char[] password = "password".toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			FileInputStream fis;
			// The keystore is looked up in the environment home first and in the working folder if
			// it is absent there; the same store supplies both the server key and the trusted
			// certificates.
			try {
				fis = new FileInputStream(CubeEnvironment.getHomeDir() + "/cert.jks");
			} catch (FileNotFoundException ex) {
				fis = new FileInputStream("cert.jks");
			}
			ks.load(fis, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, password);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			tmf.init(ks);
			// sslContext is replaced on every call, and sendToMainServer uses whichever context
			// was built last.
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			this.httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
				@Override
				public void configure(HttpsParameters params) {
					try {
						SSLContext c = getSSLContext();
						SSLEngine engine = c.createSSLEngine();
						// Every connection must present a client certificate that the trust store
						// accepts. The final setSSLParameters call supplies the context's
						// supported parameters with client auth required, and errors here are only
						// logged.
						params.setNeedClientAuth(true);
						params.setCipherSuites(engine.getEnabledCipherSuites());
						params.setProtocols(engine.getEnabledProtocols());
						SSLParameters defaultSSLParameters = c.getSupportedSSLParameters();
						defaultSSLParameters.setNeedClientAuth(true);
						params.setSSLParameters(defaultSSLParameters);
					} catch (Exception ex) {
						logger.error("Failed to create HTTPS port", ex);
					}
				}
			});
			// Two realms: adminAuthenticator accepts only admin logins, and auth accepts any login
			// that getUsers knows, loading the user store on first use.
			BasicAuthenticator adminAuthenticator = new BasicAuthenticator("Test") {
				@Override
				public boolean checkCredentials(String login, String pwd) {
					return getUsers().isAdminLogin(login, pwd);
				}
			};
			BasicAuthenticator auth = new BasicAuthenticator("Test") {
				@Override
				public boolean checkCredentials(String login, String pwd) {
					return getUsers().checkLogin(login, pwd);
				}
			};
			// The status page and proxy registration need an admin login. connect and disconnect
			// have no Basic check and depend on the client certificate alone. Every other context
			// needs a valid user.
			this.httpsServer.createContext("/", new StatusHandler(this)).setAuthenticator(adminAuthenticator);
			this.httpsServer.createContext("/connect", new CommandHandler(this));
			this.httpsServer.createContext("/connectproxy", new CommandHandler(this)).setAuthenticator(adminAuthenticator);
			this.httpsServer.createContext("/disconnect", new ClientCommandHandler(this));
			this.httpsServer.createContext("/cubesinfo", new CubesInfoHandler(this)).setAuthenticator(auth);
			this.httpsServer.createContext("/query", new QueryHandler(this)).setAuthenticator(auth);
			this.httpsServer.createContext("/find", new FindHandler(this)).setAuthenticator(auth);
			this.httpsServer.createContext("/filter", new FilterHandler(this)).setAuthenticator(auth);
			this.httpsServer.createContext("/group", new GroupHandler(this)).setAuthenticator(auth);
			this.httpsServer.createContext("/grouplevels", new FilterDimHandler(this)).setAuthenticator(auth);
			this.httpsServer.createContext("/calcdims", new CalcDimensionsHandler(this)).setAuthenticator(auth);
			this.httpsServer.createContext("/delete", new DeleteHandler(this)).setAuthenticator(auth);
			this.httpsServer.createContext("/savestatus", new SaveStatusHandler(this)).setAuthenticator(auth);
			this.httpsServer.createContext("/correctdimension", new CorrectDimensionHandler(this)).setAuthenticator(auth);
			this.httpsServer.setExecutor(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()));
			this.httpsServer.start();
			logger.info("HTTP server started at " + address);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public void startNodeTasks(String cubeName) {
		// The index is rebuilt first. Then a DropTask goes to every node that is not a
		// SourcedEntry, such as the tracker, and a node whose task fails to start is disconnected.
		nodeList.rebuildIndex();
		for (ServerEntry node : nodeList.nodes)
			if (!(node instanceof SourcedEntry))
				try {
					new DropTask(this, node, cubeName).start();
				} catch (Exception ex) {
					disconnectNode(node.getName());
				}
	}

	private void sendToMainServer(String command, String login, String password) {
		try {
			HttpsURLConnection con = (HttpsURLConnection) new URL(
					"https://" + getMainAddress() + "/" + command + "?" + getAddress()).openConnection();
			// Uses this node's certificate context, since the main node's HTTPS server requires
			// client authentication.
			con.setSSLSocketFactory(sslContext.getSocketFactory());
			con.setHostnameVerifier((host, session) -> true);
			// The constructor passes null for both login and password, which encodes the text
			// null:null.
			byte[] encodedAuth = java.util.Base64.getEncoder()
					.encode((login + ":" + password).getBytes("UTF-8"));
			String authHeaderValue = "Basic " + new String(encodedAuth);
			con.setRequestProperty("Authorization", authHeaderValue);
			StringBuilder contentBuilder = new StringBuilder();
			try (InputStream in = con.getInputStream()) {
				InputStreamReader read = new InputStreamReader(in);
				int bufferSize = 1024 * 4;
				char[] buffer = new char[bufferSize];
				int charsRead;
				while ((charsRead = read.read(buffer)) != -1)
					contentBuilder.append(buffer, 0, charsRead);
			}
			// Any body other than exactly OK is raised with the body as its message; HTTP error
			// statuses surface from getInputStream.
			if (!contentBuilder.toString().equals("OK"))
				throw new Exception(contentBuilder.toString());
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public void stopHttps() {
		if (httpsServer != null) {
			// Stopping with delay 0 releases the port, which connectToMain then re-binds as a
			// ServerSocket.
			httpsServer.stop(0);
			httpsServer = null;
			logger.info("HTTP server stopped at " + address);
		}
	}

	public void connectToMain(boolean control, String login, String password) {
		try {
			// Order matters: remote calculation nodes are released first, then HTTPS is stopped so
			// its port can be re-bound as a plain socket for task traffic.
			stopCalcNodes();
			stopHttps();
			String[] parts = getAddress().split(":");
			if (serverSocket != null)
				serverSocket.close();
			// Up to seven binds, one second apart: on the seventh failure attempts is 6, which
			// passes the >5 test and throws.
			int attempts = 0;
			while (true)
				try {
					serverSocket = new ServerSocket(Integer.valueOf(parts[1]));
					break;
				} catch (IOException ex) {
					if (attempts++ > 5)
						throw ex;
					Thread.sleep(1000);
				}
			String command = "connect";
			// A control node registers through connectproxy, which startHttps guards with an admin
			// login.
			if (control)
				command = "connectproxy";
			// The accepting thread serves one handshake connection, then a loop of task
			// connections until closeMainConnection shuts the socket.
			acceptThread = new Thread() {
				@Override
				public void run() {
					// the first connection is the main node asking for this node's description
					try (Socket s = serverSocket.accept()) {
						ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
						// The handshake writes either a RemoteProxy, which also becomes the view's
						// controller, or a ServerEntry built from the tracker's processors, memory
						// and free space; connectNode is the side that reads it.
						SourcedEntry currentNode = nodeList.tracker;
						ServerEntry entry;
						if (control) {
							RemoteProxy proxy = new RemoteProxy(localView, getAddress());
							view.setController(proxy);
							entry = proxy;
						} else
							entry = new ServerEntry(getAddress(), currentNode.getProcessors(), currentNode.getMemory(),
									currentNode.getFreeSpace());
						out.writeObject(entry);
						out.flush();
					} catch (Exception ex) {
						// A null acceptThread means closeMainConnection closed the socket on
						// purpose, so no error is shown.
						if (acceptThread != null)
							showError("Не удалось соединиться с главным узлом", ex);
						return;
					}
					// из сокета читаются только классы KLAIM, java.lang, java.util, java.time (задания, команды и их данные) и исключения
					ObjectInputFilter taskClasses = ObjectInputFilter.Config.createFilter("klaim.**;java.lang.*;java.util.**;java.time.*;!*");
					while (true) {
						Socket s = null;
						try {
							s = serverSocket.accept();
							ObjectInputStream ois = new ObjectInputStream(s.getInputStream());
							// Throwable subclasses from any package pass. Every other check,
							// including those with no class, goes through taskClasses.
							ois.setObjectInputFilter(info -> info.serialClass() != null && Throwable.class.isAssignableFrom(info.serialClass())
									? ObjectInputFilter.Status.ALLOWED : taskClasses.checkInput(info));
							// Each connection carries one task, which receives the stream, the
							// socket and this node before it starts on its own thread, so the loop
							// returns to accept at once.
							ServerTask task = (ServerTask) ois.readObject();
							task.setInputStream(ois);
							task.altSocket = s;
							task.server = ServerNode.this;
							task.start();
						} catch (Exception e) {
							// A failed accept after closeMainConnection ends the thread; any other
							// failure is reported and the loop continues.
							if (ServerNode.this.acceptThread == null)
								return;
							if (s == null)
								showError("Ошибка подключения удалённого узла", e);
							else
								try {
									// Once a socket exists, the error text is written back raw to
									// the peer before the socket is closed.
									s.getOutputStream().write(e.toString().getBytes());
									s.close();
								} catch (Exception e2) {
									showError("Ошибка подключения удалённого узла", e);
								}
						}
					}
				}
			};
			acceptThread.start();
			try {
				// The thread is already accepting before the main node is told, so a connection
				// back to this port finds a listener.
				sendToMainServer(command, login, password);
			} catch (Exception ex) {
				// On failure HTTPS is restored through closeMainConnection before the error is
				// rethrown.
				closeMainConnection();
				throw new Exception("Не удалось подключиться к главному узлу:" + ex.getMessage());
			}
			logger.info("Connected to main server at " + mainAddress);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	void closeMainConnection() {
		try {
			Thread accepting = acceptThread;
			// Precondition: a prior connectToMain left serverSocket open. acceptThread is cleared
			// before the close, so the thread treats the resulting accept failure as a shutdown.
			acceptThread = null;
			serverSocket.close();
			serverSocket = null;
			accepting.join(); // сокет освобождается, когда поток приёма выходит из accept
			// HTTPS restarts on the port of the current address rather than scanning again.
			startHttps(false);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public void disconnectFromMain() {
		// A running build gets an error added, which makes buildCube fail it; worker threads are
		// then interrupted and the cubes shut down.
		if (currentTask != null) {
			currentTask.errors.add(new Exception("Локальный узел отключён"));
			interruptThreads();
			shutdownCubes();
		}
		closeMainConnection();
		// Sent after HTTPS is restored, with empty credentials; the disconnect context on an HTTPS
		// node has no Basic authenticator.
		sendToMainServer("disconnect", "", "");
		logger.info("Disconnected from main server");
	}

	public void connectNode(String address) {
		try {
			// Nodes can join only before the cluster starts.
			if (nodeList.started)
				throw new Exception("Кластер уже стартован");
			String[] parts = address.split(":");
			// Reads the single object that the joining node's accept thread writes during the
			// handshake.
			Socket s = new Socket(parts[0], Integer.valueOf(parts[1]));
			ObjectInputStream ois = new ObjectInputStream(s.getInputStream());
			ServerEntry node = (ServerEntry) ois.readObject();
			// A RemoteProxy becomes the current view through a ControlNodeView. Only one control
			// node is allowed, which the code checks by requiring that view is still the local
			// form.
			if (node instanceof RemoteProxy) {
				RemoteProxy proxy = (RemoteProxy) node;
				if (view != localView)
					throw new Exception("Управляющий узел уже подключён");
				ControlNodeView remoteView = new ControlNodeView(this, proxy);
				remoteView.start();
				view = remoteView;
				if (localView != null)
					localView.disableExcept();
				logger.info("Connected control node at " + remoteView.getAddress());
			} else {
				addNode(node);
				logger.info("Connected calculation node at " + node.getName());
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	void disconnectNode(String node) {
		// The name is first compared with the attached control node's address, and the cast is
		// reached only when view is not localView. Dropping the control node restores and redraws
		// the local view.
		if (view != localView && ((ControlNodeView) view).getAddress().equals(node)) {
			view = localView;
			recalcStatus();
			if (view != null) {
				view.showTable(cubeRegistry);
				view.showNodes(nodeList);
				localView.updateEnabledState();
			}
			logger.info("Disonnected control node at " + node);
		} else {
			// Any other name leaves the node list; if the cluster was running, generation, loading
			// and the cluster itself are all stopped.
			nodeList.removeNode(node);
			if (nodeList.started) {
				stopGeneration(false);
				stopLoading(false);
				stopCluster();
				showError("Кластер остановлен", "Отключён узел " + node + ", кластер остановлен");
			}
			if (view != null)
				view.showNodes(nodeList);
			logger.info("Disonnected calculation node at " + node);
		}
	}

	public void refreshNodes() {
		CubeEnvironment.refresh();
		// The memory limit is re-applied only while the cluster is stopped.
		if (!nodeList.started)
			nodeList.setMemoryLimit(CubeEnvironment.getMemoryLimit());
	}

	@Override
	public void stop() {
		// Refreshes the environment, redraws nodes while the cluster is stopped, and shows the
		// environment id, memory limit and time; no job is stopped here.
		refreshNodes();
		if (!nodeList.started && view != null)
			view.showNodes(nodeList);
		if (view != null)
			view.showLimits(CubeEnvironment.getId(), CubeEnvironment.getMemoryLimit(), CubeEnvironment.getTime());
	}

	@Override
	public void showState() {
		// Requires a non-null view.
		view.showNodes(nodeList);
		view.showTable(cubeRegistry);
		recalcStatus();
	}

	public void removeNode(String node) {
		disconnectNode(node);
	}

	void stopCalcNodes() throws InterruptedException {
		for (ServerEntry node : new ArrayList<>(nodeList.nodes)) // disconnectNode убирает узел из списка
			if (!(node instanceof SourcedEntry)) {
				// Handles one node at a time: its StartTask is awaited before the node is
				// disconnected.
				ServerTask task = new StartTask(this, node);
				task.start();
				task.join();
				disconnectNode(node.getName());
			}
	}

	public void setNodeInUse(String node, boolean inUse) {
		nodeList.getNode(node).setEnabled(inUse);
	}

	@Override
	public void startCluster() {
		// Assigns core ranges before the memory limit is applied; this method does not set
		// nodeList.started.
		nodeList.assignRanges();
		nodeList.setMemoryLimit(CubeEnvironment.getMemoryLimit());
		if (view != null) {
			view.showNodes(nodeList);
		}
	}

	@Override
	public void stopCluster() {
		// Loaded cubes are unloaded with block false, so errors are shown rather than thrown,
		// before the started flag clears.
		for (CubeConfig r : cubeRegistry.cubes.values())
			if (r.loaded)
				unloadCube(r.name, false);
		nodeList.started = false;
		nodeList.setMemoryLimit(CubeEnvironment.getMemoryLimit());
		if (view != null) {
			view.showNodes(nodeList);
			view.clusterStopped();
		}
	}

	private Cipher getCipher(int mode) {
		try {
			if (cipher == null) {
				// the key is derived from the environment id repeated to 16 characters
				String s = Integer.toString(CubeEnvironment.getId());
				// Fifteen doublings give 2^15 copies, so even a one-character id yields 32768
				// characters and the first 16 always exist.
				for (int i = 0; i < 15; i++)
					s += s;
				byte[] key = s.substring(0, 16).getBytes();
				secretKey = new SecretKeySpec(key, "AES");
				cipher = Cipher.getInstance("AES");
			}
			// The single Cipher is re-initialised in the requested mode on each call, so each
			// result must be used before the next getCipher call.
			cipher.init(mode, secretKey);
			return cipher;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public AccessManager getUsers() {
		if (userStore == null) {
			userStore = new AccessManager();
			// users.ksv is resolved against the working folder, not the data folder.
			File f = new File("users.ksv");
			if (f.exists())
				if (f.isFile()) {
					try (FileInputStream fs = new FileInputStream(f);
							ObjectInputStream ois = new ObjectInputStream(fs)) {
						SealedObject so = (SealedObject) ois.readObject();
						userStore = (AccessManager) so.getObject(getCipher(Cipher.DECRYPT_MODE));
					} catch (Exception ex) {
						// An unreadable file is reported and deleted, which leaves an empty store;
						// a directory of that name is deleted as well.
						showError("Ошибка чтения пользователей", ex);
						f.delete();
					}
				} else
					f.delete();
		}
		// Every call, not only the first, refreshes the registry and registers each cube's name
		// with the store.
		cubeRegistry.refresh();
		for (int i = 0; i < cubeRegistry.size(); i++)
			userStore.addCube(cubeRegistry.cubeAt(i).name);
		return userStore;
	}

	@Override
	public void saveUsers() {
		// Writes nothing until getUsers has created the store; getUsers is called again while
		// sealing, so cube names are refreshed before writing.
		if (userStore != null) {
			File f = new File("users.ksv");
			try (FileOutputStream fs = new FileOutputStream(f); ObjectOutputStream ois = new ObjectOutputStream(fs)) {
				ois.writeObject(new SealedObject(getUsers(), getCipher(Cipher.ENCRYPT_MODE)));
			} catch (Exception ex) {
				showError("Ошибка сохранения данных пользователей", ex);
			}
		}
		if (view != null)
			view.showAccess(getUsers());
	}

	public void saveCubeData(String cubeName, HashMap<String, String> settings) {
		// Settings go to <data>/<cube>.ksv, sealed with the same cipher as the user store.
		File f = new File(getDataPath() + cubeName + ".ksv");
		try (FileOutputStream fs = new FileOutputStream(f); ObjectOutputStream ois = new ObjectOutputStream(fs)) {
			ois.writeObject(new SealedObject(settings, getCipher(Cipher.ENCRYPT_MODE)));
		} catch (Exception ex) {
			showError("Ошибка сохранения данных для куба " + cubeName, ex);
		}
	}

	public HashMap<String, String> loadCubeData(String cubeName) {
		File f = new File(getDataPath() + cubeName + ".ksv");
		// Returns null when the file is absent or unreadable; an unreadable file, or a directory
		// of that name, is deleted.
		if (f.exists())
			if (f.isFile())
				try (FileInputStream fs = new FileInputStream(f); ObjectInputStream ois = new ObjectInputStream(fs)) {
					SealedObject so = (SealedObject) ois.readObject();
					return (HashMap<String, String>) so.getObject(getCipher(Cipher.DECRYPT_MODE));
				} catch (Exception ex) {
					showError("Ошибка чтения пользователей", ex);
					f.delete();
				}
			else
				f.delete();
		return null;
	}

	@Override
	public void addRole(String role, boolean block) {
		// Each change is saved at once; with block true a failure is rethrown through showError.
		try {
			getUsers().addRole(role);
			saveUsers();
		} catch (Exception ex) {
			showError("Ошибка добавления роли", ex, block);
		}
	}

	@Override
	public void renameRole(String oldRole, String newRole, boolean block) {
		try {
			getUsers().renameRole2(oldRole, newRole);
			saveUsers();
		} catch (Exception ex) {
			showError("Ошибка изменения роли", ex, block);
		}
	}

	@Override
	public void removeRole(String role, boolean block) {
		try {
			getUsers().removeRole(role);
			saveUsers();
		} catch (Exception ex) {
			showError("Ошибка удаления роли", ex, block);
		}
	}

	@Override
	public void addUser(String name, String password, String password2, boolean block) {
		try {
			getUsers().addUser(name, password, password2);
			saveUsers();
		} catch (Exception ex) {
			showError("Ошибка добавления пользователя", ex, block);
		}
	}

	@Override
	public void changeUser(String name, String oldPassword, String newName, String newPassword, String newPassword2,
			boolean block) {
		try {
			getUsers().changeUser2(name, oldPassword, newName, newPassword, newPassword2);
			saveUsers();
		} catch (Exception ex) {
			showError("Ошибка изменения пароля", ex, block);
		}
	}

	@Override
	public void removeUser(String name) {
		// This and the following access methods have no error handling: a failure propagates to
		// the caller and nothing is saved.
		getUsers().removeUser(name);
		saveUsers();
	}

	@Override
	public void addCube(String cube) {
		getUsers().addCube(cube);
		saveUsers();
	}

	@Override
	public void removeCube(String cube) {
		getUsers().removeCube(cube);
		saveUsers();
	}

	@Override
	public void setUserRole(String name, String role, boolean access) {
		getUsers().setUserRole(name, role, access);
		saveUsers();
	}

	@Override
	public void setCubeRole(String cube, String role, boolean canRead) {
		getUsers().setCubeRole(cube, role, canRead);
		saveUsers();
	}

	/**
	 * Synchronized together with startLoading, so the busy check and the setting of a busy flag
	 * cannot interleave with another start.
	 */
	@Override
	public synchronized void startGeneration(int factsCount, boolean block) {
		if (!nodeList.started) {
			showError("Невозможно начать генерацию фактов", "Кластер не создан", block);
			return;
		}
		if (isBusy()) {
			showError("Невозможно начать генерацию фактов", "Процесс не закончен", block);
			return;
		}
		// Set before the thread starts, so isBusy reports true immediately.
		generating = true;
		new Thread() {
			@Override
			public void run() {
				try {
					long val = System.currentTimeMillis();
					generateTestSales(factsCount);
					if (view != null)
						view.generationFinished();
					// Counts as complete only if progressDone reached progressTotal exactly.
					if (isComplete()) {
						status = "Тестовые факты успешно созданы, время: " + (System.currentTimeMillis() - val) / 1000.0;
						showMessage(status, "Генерация завершена успешно");
					} else {
						status = "Тестовые факты полностью не созданы";
						showMessage(status, "Генерация прервана");
					}
				} catch (Exception ex) {
					status = ex.toString();
					showError("Ошибка при старте генерации", ex);
				} finally {
					// Runs whether or not generation succeeded: progress is cleared and the cube
					// table refreshed.
					resetProgress(null);
					flush();
				}
			}
		}.start();
	}

	public void generateTestSales(int shops) {
		File shopDir = ensureDirectory(getDataPath() + "TestSales");
		resetProgress(null);
		int stepCount = nodeList.getTotalSlots();
		// shops*1000 is divided as integers before Math.ceil, so the total is the largest multiple
		// of stepCount not above shops*1000: 5 shops on 3 slots gives 1666 * 3 = 4998. shops*1000
		// must fit in an int.
		addProgressTotal((int) (Math.ceil(shops * 1000 / stepCount) * stepCount));
		boolean nonCached = false;
		for (ServerEntry node : nodeList.nodes)
			if (node.isEnabled()) {
				// Every enabled node gets a GenerateTask, with the node passed as both target and
				// source, and all tasks run in parallel.
				ServerTask task = new GenerateTask(this, node, node, stepCount, shops, nonCached);
				task.start();
				activeTasks.add(task);
			}
		int shopCount = 0;
		for (ServerTask task : activeTasks) {
			try {
				task.join();
				// The largest result any task reports becomes the shop count; an interrupted join
				// skips that task's result.
				shopCount = Math.max(shopCount, ((GenerateTask) task).result);
			} catch (InterruptedException ex) {
			}
		}
		activeTasks.clear();
		logger.info("Test shops count:" + shopCount);
		// The spec goes to the data folder and the reference tables to TestSales; shops.csv is cut
		// to the shop count (see copyResource).
		copyResource(new File(getDataPath()), "TestSales.kcs", Integer.MAX_VALUE);
		for (String resource : new String[] { "days.csv", "items.csv", "suppliers.csv" })
			copyResource(shopDir, resource, Integer.MAX_VALUE);
		copyResource(shopDir, "shops.csv", shopCount);
		generating = false;
		status = "Генерация завершена";
	}

	public int runShopTest(GenerateTask task, int start, int end, int nodeCount, int maxRows, boolean clear) throws Exception {
		return SalesDataGenerator.generateSales(this, task, start, end, nodeCount, maxRows, clear);
	}

	@Override
	public void stopGeneration(boolean stop) {
		if (!generating)
			return;
		status = "";
		// Each enabled node gets an ExitTask in turn, and each is awaited; a failure is appended
		// to status and the loop continues.
		for (ServerEntry node : nodeList.nodes)
			if (node.isEnabled()) {
				try {
					ServerTask task = new ExitTask(this, node);
					task.start();
					task.join();
				} catch (Exception ex) {
					status += ex.toString() + ";";
					showError("Ошибка при остановке генерации", ex);
				}
			}
		flush();
		if (view != null)
			view.generationFinished();
		generating = false;
		status += " Генерация прервана";
	}

	public void interruptThreads() {
		for (Thread thread : threads)
			thread.interrupt();
	}

	static void copyResource(File targetDir, String resource, int count) {
		try {
			File f = new File(targetDir.getPath() + File.separator + resource);
			try (BufferedReader input = new BufferedReader(
					new InputStreamReader(ServerNode.class.getResourceAsStream("/resources/" + resource),
							Charset.forName("UTF-8")));
					BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f),
							Charset.forName("UTF-8")))) {
				String s;
				int i = 0;
				while ((s = input.readLine()) != null) {
					output.write(s);
					output.newLine();
					// The counter is tested after the line is written and post-incremented, so
					// count 3 writes five lines; Integer.MAX_VALUE copies the whole resource.
					if (i++ > count)
						break;
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public static File ensureDirectory(String path) {
		File result = new File(path);
		// A plain file in the way is deleted and replaced by a folder; mkdir creates only the last
		// level, so the parent must already exist.
		if (result.exists()) {
			if (!result.isDirectory()) {
				result.delete();
				result.mkdir();
			}
		} else
			result.mkdir();
		return result;
	}

	@Override
	public void saveCubeSpec(String cube, String text, boolean block) {
		CubeConfig info = cubeRegistry.getCube(cube);
		// Refuses only while the cube is loaded; a name not yet in the registry is written without
		// a check.
		if (info != null)
			if (info.loaded) {
				showError("Ошибка изменения куба", "Куб " + cube + " нельзя изменить, пока он загружен в кластер", block);
				return;
			}
		// The old file is removed and rewritten as UTF-8, then flush re-reads the registry.
		File f = new File(getDataPath() + cube + ".kcs");
		f.delete();
		try (BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"))) {
			output.write(text, 0, text.length());
		} catch (IOException ex) {
			showError("Ошибка сохранения спецификации куба", ex, block);
		}
		flush();
	}

	@Override
	public void openCubeSpec(String cube, boolean block) {
		String result = readCubeSpec(cube, block);
		// Requires a non-null view.
		view.showSpec(cube, result);
	}

	public String readCubeSpec(String cube, boolean block) {
		StringBuilder sb = new StringBuilder();
		File f = new File(getDataPath() + cube + ".kcs");
		try (BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
			int c;
			while ((c = input.read()) != -1)
				sb.append((char) c);
		} catch (IOException ex) {
			// On a read error the error is shown and whatever was read so far, possibly nothing,
			// is returned, unless block rethrows.
			showError("Ошибка чтения спецификации куба", ex, block);
		}
		return sb.toString();
	}

	@Override
	public void deleteCubeSpec(String cube, boolean block) {
		CubeConfig info = cubeRegistry.getCube(cube);
		if (info != null)
			if (info.loaded) {
				showError("Ошибка удаления куба", "Куб " + cube + " нельзя удалить, пока он загружен в кластер", block);
				return;
			}
		// The cube's data folder loses its plain files first, because File.delete removes only
		// empty folders; a subfolder keeps the folder in place. The .kcs spec is removed
		// afterwards.
		File f = new File(getDataPath() + cube);
		try {
			if (f.exists()) {
				for (File item : f.listFiles())
					if (item.isFile())
						item.delete();
				f.delete();
			}
			f = new File(getDataPath() + cube + ".kcs");
			if (f.exists())
				f.delete();
		} catch (Exception ex) {
			showError("Ошибка удаления спецификации куба", ex, block);
		}
		flush();
	}

	@Override
	public String loadCube(String cube, boolean block) {
		if (!nodeList.started) {
			showError("Невозможно начать загрузку куба", "Кластер не создан", block);
			return null;
		}
		if (isBusy()) {
			showError("Невозможно начать загрузку куба", "Процесс не закончен", block);
			return null;
		}
		CubeConfig info = cubeRegistry.getCube(cube);
		if (info == null) {
			loadingCube = false;
			if (view != null)
				view.loadFinished();
			showError("Ошибка загрузки куба", "Не найдено описание куба " + cube, block);
			return null;
		}
		// The spec is read from <data>/<name>.kcs, and the metadata path <data>/<name>.kmf is
		// recorded on the config.
		String fileName = getDataPath() + info.name + ".kcs";
		info.metaFile = getDataPath() + info.name + ".kmf";
		progressTotal = 100;
		status = "Начинаю загрузку спецификации куба из файла " + fileName;
		logger.info(status);
		File f = new File(fileName);
		try {
			StringBuilder sb = new StringBuilder();
			try (BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
				int c;
				while ((c = input.read()) != -1)
					sb.append((char) c);
			}
			info.spec = sb.toString();
			// Connections are parsed from the spec text, with the config's previous connections
			// passed in.
			info.connections = new ConnectionConfig(info.spec, info.connections);
		} catch (Exception ex) {
			if (view != null)
				view.loadFinished();
			loadingCube = false;
			showError("Ошибка создания куба", ex, block);
			return null;
		}
		// With no connections and no constants, the spec is checked and loading starts at once.
		// Otherwise the cube needs input first: it is shown in the form or, without a view,
		// returned as text from ViewFactory.describe. Every other path returns null.
		if (info.connections.getConnectionCount() == 0 && info.connections.getConstantCount() == 0) {
			try {
				info.check();
			} catch (Exception ex) {
				showError("Невозможно начать загрузку куба", ex.getMessage(), block);
				return null;
			}
			startLoading(info, block);
			return null;
		} else {
			if (view != null) {
				view.showCube(info);
				return null;
			} else
				return ViewFactory.describe(info);
		}
	}

	public void reloadCube(String cubeName) {
		CubeConfig cube = cubeRegistry.getCube(cubeName);
		// Loads with block true; names missing from the registry are ignored.
		if (cube != null)
			startLoading(cube, true);
	}

	@Override
	public synchronized void startLoading(CubeConfig task, boolean block) {
		if (!nodeList.started) {
			showError("Невозможно начать загрузку куба", "Кластер не создан", block);
			return;
		}
		if (isBusy()) {
			showError("Невозможно начать загрузку куба", "Процесс не закончен", block);
			return;
		}
		loadingCube = true;
		// Clears Cube's static stop flag, which a previous stop may have left set.
		Cube.stopped = false;
		// Registered before the thread starts, so the thread and loadCubeTasks look up the same
		// config.
		cubeRegistry.putCube(task.name, task);
		new Thread() {
			@Override
			public void run() {
				long val = System.currentTimeMillis();
				status = "Начинаю загрузку метаданных куба " + task.name;
				logger.info(status);
				CubeEnvironment env;
				try {
					// Multi-node mode is chosen when more than one node is listed, and the
					// tracker's processor count sizes the environment.
					env = new CubeEnvironment(task, nodeList.nodes.size() > 1, nodeList.tracker.getProcessors());
				} catch (Exception | Error ex) {
					if (view != null)
						view.loadFinished();
					loadingCube = false;
					status = "Ошибка создания куба " + task.name + ":" + ex;
					resetProgress(status);
					showError("Ошибка создания куба", ex, block);
					return;
				}
				status = "Метаданные куба " + task.name + " успешно загружены";
				logger.info(status);
				try {
					loadCubeTasks(env);
					// loadCubeTasks sets loaded; a false value is reported as a message, not
					// thrown.
					if (cubeRegistry.getCube(task.name).loaded) {
						status = "Загрузка куба " + task.name + " завершена успешно, использование ОЗУ "
								+ String.format("%.1f", env.config.getMemoryUsage() * 100) + "%,  время: "
								+ (System.currentTimeMillis() - val) / 1000.0;
					} else {
						status = "Данные куба " + task.name + " не загружены";
						showMessage("Формирование куба завершено", status);
					}
				} catch (Exception | Error ex) {
					status = "Ошибка при загрузке куба " + task.name + ":" + ex.toString();
					showError("Ошибка при загрузке куба " + task.name, ex, block);
				} finally {
					// Runs on success and failure alike: the final status stays in the view and
					// the busy flag is cleared.
					resetProgress(status);
					if (view != null)
						view.loadFinished();
					loadingCube = false;
				}
			}
		}.start();
	}

	public void loadCubeTasks(CubeEnvironment env) throws Exception {
		resetProgress(null);
		int i = 0;
		// Each task gets the cluster's total slot count, its node's core range, and an index
		// counting enabled nodes only. With A enabled, B disabled and C enabled, the indexes are 0
		// and 1, while the node count passed is still 3.
		int minSlots = nodeList.getTotalSlots();
		for (ServerEntry node : nodeList.nodes) {
			String nodeName = node.getName();
			if (node.isEnabled()) {
				int start = node.firstCore;
				int end = node.lastCore;
				ServerTask task = new LoadCubeTask(this, node, nodeName, env, minSlots, start, end, nodeList.nodes.size(),
						i++);
				task.start();
				activeTasks.add(task);
			}
		}
		status = "Запускается загрузка куба " + env.config.name;
		boolean cubeExists = true;
		List<Exception> errors = new ArrayList<Exception>();
		// All tasks are joined before anything is judged; any reported error marks the cube as not
		// loaded.
		for (ServerTask task : activeTasks)
			try {
				task.join();
				if (task.errors != null && !task.errors.isEmpty()) {
					cubeExists = false;
					errors.addAll(task.errors);
				}
			} catch (Exception ex) {
				errors.add(ex);
				cubeExists = false;
			}
		// loaded is stored before the first error is rethrown, so the flag is correct even when
		// this method throws.
		env.config.loaded = cubeExists;
		activeTasks.clear();
		if (!errors.isEmpty()) {
			throw new Exception(errors.get(0));
		}
		status = "Загружен куб " + env.config.name;
	}

	public CubeConfig buildCube(ServerTask task, CubeEnvironment env, int nodeSlots, int fileCount, int taskId, int start,
			int end) {
		try {
			// A fresh synchronized list lets other threads, such as disconnectFromMain through
			// currentTask, add errors while the build runs.
			task.errors = Collections.synchronizedList(new ArrayList<Exception>());
			currentTask = task;
			CubeConfig cube = Cube.build(task, env.getSchema(), getDataPath(), getCacheName(), nodeSlots, fileCount, taskId,
					nodeList.getMinMemory(), start, end);
			currentTask = null;
			if (!task.errors.isEmpty()) {
				// Collected errors fail the build even if Cube.build returned. Two errors A and B
				// give the message "\r\nA,\r\nB", the format the run methods below share.
				throw new Exception(task.errors.stream().map(e -> "\r\n" + e.toString()).collect(Collectors.joining(",")));
			}
			return cube;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public void stopLoading(boolean stop) {
		if (!loadingCube)
			return;
		status = "";
		// Each enabled node gets a CloseTask in turn, and each is awaited; failures go to status
		// and the loop continues.
		for (ServerEntry node : nodeList.nodes)
			if (node.isEnabled()) {
				try {
					ServerTask task = new CloseTask(this, node);
					task.start();
					task.join();
				} catch (Exception ex) {
					status += ex.toString() + ";";
					showError("Ошибка при остановке загрузки", ex);
				}
			}
		flush();
		if (view != null)
			view.loadFinished();
		loadingCube = false;
		status += " Остановлена загрузка куба";
	}

	public void shutdownCubes() {
		Cube.shutdown();
	}

	@Override
	public void unloadCube(String cubeName, boolean block) {
		CubeConfig info = cubeRegistry.getCube(cubeName);
		// Precondition: the cube must be in the registry, otherwise this dereference throws.
		if (!info.loaded) {
			showError("Ошибка выгрузки куба", "Куб " + cubeName + " не загружен", block);
			return;
		}
		status = "";
		for (ServerEntry node : nodeList.nodes) {
			String nodeName = node.getName();
			if (node.isEnabled()) {
				try {
					// Each enabled node runs a ParamTask for the cube, one at a time, before the
					// local config is unloaded and usage is re-summed.
					ServerTask task = new ParamTask(this, node, cubeName, nodeName);
					task.start();
					task.join();
				} catch (Exception ex) {
					status += ex.toString() + ";";
					showError("Ошибка при остановке загрузки", ex);
				}
			}
		}
		info.unload();
		flush();
		recalcStatus();
		status += " Выгружен куб " + cubeName;
	}

	public void notifyCubeTask(ServerTask task, String node) {
		Cube.notifyTask(task, node);
	}

	public void resetProgress(String s) {
		progressTotal = 0;
		progressDone = 0;
		if (view != null)
			view.resetProgress(s);
	}

	public void addProgressTotal(int total) {
		// Totals add up, but startTime restarts on each call, so time estimates count from the
		// latest addition.
		progressTotal += total;
		if (view != null)
			view.setProgressTotal(progressTotal);
		startTime = System.currentTimeMillis();
		status = "Оценка...";
	}

	public void updateProgress(String server, int stepCount) {
		progressDone = Math.min(progressTotal, progressDone + stepCount);
		long interval = System.currentTimeMillis() - startTime;
		// With 60 s elapsed and 250 of 1000 steps done: 1.1*60000*1000/250 - 60000 = 204000 ms,
		// shown as 3 min; the 1.1 factor pads the linear estimate by ten percent.
		long remains = (long) (1.1 * interval * progressTotal / progressDone - interval);
		int hours = (int) (remains / 1000 / 3600);
		int minutes = (int) (remains / 1000 / 60 % 60);
		// This is the percentage done, not the steps left; the +1 keeps the divisor above zero, so
		// 250 of 1000 gives 100*250/1001 ≈ 25.0%.
		double stepsLeft = 100.0 * progressDone / (progressTotal + 1);
		estimate = "";
		if (hours > 0)
			estimate = String.format("%.1f%% осталось %d ч %d мин", stepsLeft, hours, minutes);
		else if (minutes > 0)
			estimate = String.format("%.1f%% осталось %d мин", stepsLeft, minutes);
		else
			estimate = String.format("%.1f%% осталось меньше 1 мин", stepsLeft);
		if (view != null)
			view.showProgress(progressDone, estimate);
		status = server + " " + estimate;
	}

	public boolean isBusy() {
		return !activeTasks.isEmpty() || loadingCube || generating;
	}

	public boolean isComplete() {
		return progressDone == progressTotal;
	}

	public void runBalanceTask(String cubeName, Tag tag) {
		try {
			CubeQuery query = (CubeQuery) tag;
			// One shared sub-query with the same slice, cross and parameter ids goes to every
			// enabled node, each task with its own empty copy of the query. It is merged into the
			// caller's query only after all joins, and only when no task reported an error.
			CubeQuery simTag = new CubeQuery(query.slice, query.cross, query.paramIds);
			List<ServerTask> taskList = new ArrayList<>();
			for (ServerEntry serverItem : nodeList.nodes)
				if (serverItem.isEnabled()) {
					ServerTask task = new QueryTask(this, serverItem, simTag, cubeName, query.emptyCopy());
					task.start();
					taskList.add(task);
				}
			List<Exception> errors = new ArrayList<>();
			for (ServerTask task : taskList) {
				task.join();
				if (task.errors != null)
					errors.addAll(task.errors);
			}
			if (!errors.isEmpty()) {
				throw new Exception(errors.stream().map(e -> "\r\n" + e.toString()).collect(Collectors.joining(",")));
			}
			query.merge(simTag);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public void runCubeCopy(String cubeName, long id, String machineName, int portNumber, String customFilter)
			throws Exception {
		// Unlike runBalanceTask, this targets every node that is not a SourcedEntry without
		// checking isEnabled; it starts all tasks before joining any and reports every error in
		// one exception.
		List<ServerTask> taskList = new ArrayList<>();
		for (ServerEntry serverItem : nodeList.nodes)
			if (!(serverItem instanceof SourcedEntry)) {
				ServerTask task = new RemoveTask(this, serverItem, cubeName, id, machineName, portNumber, customFilter);
				task.start();
				taskList.add(task);
			}
		List<Exception> errors = new ArrayList<>();
		for (ServerTask task : taskList) {
			task.join();
			if (task.errors != null)
				errors.addAll(task.errors);
		}
		if (!errors.isEmpty()) {
			throw new Exception(errors.stream().map(e -> "\r\n" + e.toString()).collect(Collectors.joining(",")));
		}
	}

	public void runNodeSetting(String cubeName, String dimension, String hierarchy, String level, String field, double levelVal)
			throws Exception {
		// Sends an InsertTask with the dimension, hierarchy, level, field and value to each node
		// that is not a SourcedEntry, in parallel.
		List<ServerTask> taskList = new ArrayList<>();
		for (ServerEntry serverItem : nodeList.nodes)
			if (!(serverItem instanceof SourcedEntry)) {
				ServerTask task = new InsertTask(this, serverItem, cubeName, dimension, hierarchy, level, field, levelVal);
				task.start();
				taskList.add(task);
			}
		List<Exception> errors = new ArrayList<>();
		for (ServerTask task : taskList) {
			task.join();
			if (task.errors != null)
				errors.addAll(task.errors);
		}
		if (!errors.isEmpty()) {
			throw new Exception(errors.stream().map(e -> "\r\n" + e.toString()).collect(Collectors.joining(",")));
		}
	}

	public void runCubeAction(String cubeName, long orderId, Dimension.DimensionHandle dim, boolean... newTarget)
			throws Exception {
		// The newTarget varargs reach each AddTupleTask as one array, empty when the caller passes
		// none.
		List<ServerTask> taskList = new ArrayList<>();
		for (ServerEntry serverItem : nodeList.nodes)
			if (!(serverItem instanceof SourcedEntry)) {
				ServerTask task = new AddTupleTask(this, serverItem, cubeName, orderId, dim, newTarget);
				task.start();
				taskList.add(task);
			}
		List<Exception> errors = new ArrayList<>();
		for (ServerTask task : taskList) {
			task.join();
			if (task.errors != null)
				errors.addAll(task.errors);
		}
		if (!errors.isEmpty()) {
			throw new Exception(errors.stream().map(e -> "\r\n" + e.toString()).collect(Collectors.joining(",")));
		}
	}

	public void runNodeCommand(String cubeName, long id, String field1, String nextField) throws Exception {
		// Sends a ReplaceTask with the id and both field names to each node that is not a
		// SourcedEntry, in parallel.
		List<ServerTask> taskList = new ArrayList<>();
		for (ServerEntry serverItem : nodeList.nodes)
			if (!(serverItem instanceof SourcedEntry)) {
				ServerTask task = new ReplaceTask(this, serverItem, cubeName, id, field1, nextField);
				task.start();
				taskList.add(task);
			}
		List<Exception> errors = new ArrayList<>();
		for (ServerTask task : taskList) {
			task.join();
			if (task.errors != null)
				errors.addAll(task.errors);
		}
		if (!errors.isEmpty()) {
			throw new Exception(errors.stream().map(e -> "\r\n" + e.toString()).collect(Collectors.joining(",")));
		}
	}

	public void runNodeQuery(String cubeName, long id, String field1) throws Exception {
		// Sends a GetTask for one field of the given id to each node that is not a SourcedEntry.
		List<ServerTask> taskList = new ArrayList<>();
		for (ServerEntry serverItem : nodeList.nodes)
			if (!(serverItem instanceof SourcedEntry)) {
				ServerTask task = new GetTask(this, serverItem, cubeName, id, field1);
				task.start();
				taskList.add(task);
			}
		List<Exception> errors = new ArrayList<>();
		for (ServerTask task : taskList) {
			task.join();
			if (task.errors != null)
				errors.addAll(task.errors);
		}
		if (!errors.isEmpty()) {
			throw new Exception(errors.stream().map(e -> "\r\n" + e.toString()).collect(Collectors.joining(",")));
		}
	}

	public void runNodeTick(String cubeName, long id) throws Exception {
		// Sends a ListTask for the id to each node that is not a SourcedEntry, with the same join
		// and error merge.
		List<ServerTask> taskList = new ArrayList<>();
		for (ServerEntry serverItem : nodeList.nodes)
			if (!(serverItem instanceof SourcedEntry)) {
				ServerTask task = new ListTask(this, serverItem, cubeName, id);
				task.start();
				taskList.add(task);
			}
		List<Exception> errors = new ArrayList<>();
		for (ServerTask task : taskList) {
			task.join();
			if (task.errors != null)
				errors.addAll(task.errors);
		}
		if (!errors.isEmpty()) {
			throw new Exception(errors.stream().map(e -> "\r\n" + e.toString()).collect(Collectors.joining(",")));
		}
	}

	// Rethrows any throwable without declaring checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Bands set by recalcStatus from capacity use: below 0.2 is OK, below 0.8 is NotEnough,
	 * anything else is Critical.
	 */
	public enum LoadStatus {
		OK, NotEnough, Critical
	}
}

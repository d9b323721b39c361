/*
 * Maintains one exchange connection to a remote registry server and carries all registry traffic
 * over it as map-shaped requests and replies. The constructor builds the configured address list
 * from the URL and its backup parameter, connects once, then schedules a reconnect task on a fixed
 * delay. Each connection attempt tries server-supplied sync addresses first, then the configured
 * ones: one picked at random, then the rest. A successful connect logs in and calls recover. Every
 * reply and server push passes through handle, which records the server version, turns notify and
 * forbid data into listener notifications, stores sync addresses and starts redirects. The
 * volatile client field is shared across threads and replaced only under clientLock.
 */
package com.taobao.hsf2dubbo.registry.internal;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.Version;
import com.alibaba.dubbo.common.utils.NamedThreadFactory;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.common.utils.UrlUtils;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.registry.support.FailbackRegistry;
import com.alibaba.dubbo.registry.support.SkipFailbackWrapperException;
import com.taobao.hsf.logger.LoggerInit;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.ExchangeChannel;
import com.alibaba.dubbo.remoting.exchange.ExchangeClient;
import com.alibaba.dubbo.remoting.exchange.ExchangeHandler;
import com.alibaba.dubbo.remoting.exchange.Exchangers;
import com.alibaba.dubbo.remoting.exchange.support.ExchangeHandlerAdapter;
import com.alibaba.dubbo.rpc.RpcException;
import com.taobao.middleware.logger.Logger;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class RemoteRegistry extends FailbackRegistry {
	/**
	 * createClient always writes this into the client parameter, whatever client key the registry
	 * URL carries.
	 */
	static final String REGISTRY_TRANSPORT = "netty";
	/**
	 * Used when the registry URL has port 0.
	 */
	private static final int DEFAULT_PORT = 9090;

	private static final Logger logger = LoggerInit.LOGGER;

	/**
	 * Milliseconds, used when no positive timeout parameter is set; applies to the connection
	 * parameters and to each synchronous wait in send.
	 */
	private static final int DEFAULT_TIMEOUT = 10000;
	/**
	 * Milliseconds; serves as both the initial delay and the gap between reconnect runs.
	 */
	private static final int RECONNECT_PERIOD_DEFAULT = 3000;

	private final Random random = new Random();

	/**
	 * Daemon threads that run the reconnect timer and the redirect tasks started by onRedirect.
	 */
	private final ScheduledExecutorService scheduledExecutorService = Executors
			.newScheduledThreadPool(3, new NamedThreadFactory("DubboRegistryClientTimer", true));

	/**
	 * Cancelled by cancelTask during destroy.
	 */
	private final ScheduledFuture<?> reconnectFuture;

	/**
	 * One handler instance is shared by every client created, so pushes from any connection reach
	 * handle.
	 */
	private final RegistryClientInvokeHandler registryClientInvokeHandler = new RegistryClientInvokeHandler();

	private final InetSocketAddress defaultRemoteAddress;

	/**
	 * Main URL first, then one URL per backup address; unmodifiable after construction.
	 */
	private final List<URL> configRegistries;

	private final String username;

	private final String password;

	private final String application;

	private final String transport;

	/**
	 * Guards connection attempts and replacement of client; taken by connect, by the not-connected
	 * path of send and by the redirect task.
	 */
	private final ReentrantLock clientLock = new ReentrantLock();

	/**
	 * Number of connection attempts made in the current outage; it sets how many timer ticks
	 * isSkip drops before the next attempt.
	 */
	private final AtomicInteger connectSkip = new AtomicInteger();

	/**
	 * Ticks dropped since the last attempt.
	 */
	private final AtomicInteger connectSkiped = new AtomicInteger();

	/**
	 * Milliseconds without a connection after which failures are logged as errors instead of
	 * warnings.
	 */
	private final long shutdown_timeout;

	/**
	 * Deduplicated, valid addresses pushed by the server; connect tries these before
	 * configRegistries.
	 */
	private volatile List<String> syncRegistries;

	/**
	 * Configured URLs plus the sync addresses as remote URLs; getUrls prefers this list when it is
	 * non-empty.
	 */
	private volatile List<URL> allRegistries;

	private volatile ExchangeClient client;

	private volatile boolean destroyed = false;

	/**
	 * Set false when the server rejects a login; this changes the exceptions thrown by connect and
	 * send.
	 */
	private volatile boolean login = true;

	private int timeout;

	/**
	 * Extra ticks, 0 to 9, added to the threshold once ten attempts have failed; 0 means none
	 * chosen yet this round.
	 */
	private volatile int connectRandom;

	/**
	 * Refreshed only while the client is connected, so it marks when the connection was last seen
	 * up.
	 */
	private long lastConnectStateCheckTime = System.currentTimeMillis();

	/**
	 * Dubbo version reported by the server; while null or empty, the do* methods use the old
	 * request format.
	 */
	private volatile String registryVersion;

	/**
	 * String messages go to the adapter's default handling and maps go to handle; other message
	 * types are ignored.
	 */
	private class RegistryClientInvokeHandler extends ExchangeHandlerAdapter {
		@Override
		public void received(Channel channel, Object msg) throws RemotingException {
			if (msg instanceof String) {
				super.received(channel, msg);
			} else if (msg instanceof Map) {
				handle((Map<String, Object>) msg);
			}
		}

		/**
		 * Requests from the server get a null result after the message is processed as a push.
		 */
		public Object reply(ExchangeChannel channel, Object msg) throws RemotingException {
			received(channel, msg);
			return null;
		}
	}

	public RemoteRegistry(URL url) {
		super(url);
		// A URL whose host is the any-host address cannot be connected to, so construction fails.
		if (url.isAnyHost()) {
			throw new IllegalStateException("registry address == null");
		}
		if (url.getPort() == 0) {
			url = url.setPort(DEFAULT_PORT);
		}
		Collection<URL> urls = new ArrayList<URL>();
		// The backup parameter is removed before the copies are made, so no backup URL carries the
		// list again; e.g. backup=b:9091,c:9092 on a:9090 gives [a:9090, b:9091, c:9092], each
		// keeping the other parameters.
		String backup = url.getParameter(Constants.BACKUP_KEY);
		url = url.removeParameters(Constants.BACKUP_KEY);
		urls.add(url);
		if (backup != null && backup.length() > 0) {
			String[] addresses = Constants.COMMA_SPLIT_PATTERN.split(backup);
			for (String address : addresses) {
				urls.add(url.setAddress(address));
			}
		}
		this.username = url.getUsername();
		this.password = url.getPassword();
		this.application = url.getParameter(Constants.APPLICATION_KEY);
		// Client key first, falling back to the transporter key.
		this.transport = url.getParameter(Constants.CLIENT_KEY, url.getParameter(Constants.TRANSPORTER_KEY));

		this.timeout = url.getPositiveParameter(Constants.TIMEOUT_KEY, DEFAULT_TIMEOUT);
		this.shutdown_timeout = url.getParameter(Constants.SHUTDOWN_TIMEOUT_KEY, 900000);
		this.configRegistries = Collections.unmodifiableList(new ArrayList<URL>(urls));
		this.defaultRemoteAddress = url.toInetSocketAddress();
		// Not a timer call, so with check=true and no cached registry data a failure here escapes
		// the constructor.
		connect(false);

		int reconnectPeriod = url.getParameter(Constants.REGISTRY_RECONNECT_PERIOD_KEY, RECONNECT_PERIOD_DEFAULT);
		// Throwables are caught inside the task because an exception escaping a
		// scheduleWithFixedDelay task stops its later runs.
		this.reconnectFuture = scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				try {
					connect(true);
				} catch (Throwable t) {
					logger.error("", "Unexpected error occur at reconnect, cause: " + t.getMessage(), t);
				}
			}
		}, reconnectPeriod, reconnectPeriod, TimeUnit.MILLISECONDS);
	}

	/**
	 * Copies the registry URL parameters and overrides them: netty client, exchange-level
	 * reconnect off because the timer reconnects, the registry timeout, and a 600000 ms heartbeat
	 * unless one is configured. Connection failures come back as IllegalStateException.
	 */
	protected ExchangeClient createClient(String transport, String host, int port, ExchangeHandler receiver) {
		Map<String, String> params = new HashMap<String, String>(getUrl().getParameters());
		params.put(Constants.CLIENT_KEY, REGISTRY_TRANSPORT);
		params.put(Constants.RECONNECT_KEY, String.valueOf(false));
		params.put(Constants.TIMEOUT_KEY, String.valueOf(timeout));
		if (!getUrl().hasParameter(Constants.HEARTBEAT_KEY)) {
			params.put(Constants.HEARTBEAT_KEY, String.valueOf(600000));
		}
		try {
			return Exchangers.connect(new URL("exchange", host, port, null, params), receiver);
		} catch (RemotingException e) {
			throw new IllegalStateException("Can not connect to registry " + host + ":" + port + ", cause: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Called while connected and before a forced reconnect, so the next failure round starts from
	 * an immediate attempt.
	 */
	void resetSkip() {
		connectSkip.set(0);
		connectSkiped.set(0);
		connectRandom = 0;
	}

	/**
	 * Backoff over timer ticks: after k attempts, k ticks are dropped before the next one. From a
	 * reset: attempt (connectSkip=1), skip 1, attempt (2), skip 2, attempt, and so on. Once
	 * connectSkip reaches 10, the threshold becomes 10 plus connectRandom, so after ten failures
	 * attempts are 11 to 20 ticks apart. That is 33 to 60 s with the 3000 ms default.
	 */
	boolean isSkip() {
		int skip = connectSkip.get(); // 跳过次数增长
		if (skip >= 10) { // 如果已经跳过10次
			if (connectRandom == 0) {
				connectRandom = random.nextInt(10);
			}
			skip = 10 + connectRandom;
		}
		// getAndIncrement counts this tick as dropped only when it is below the threshold; on an
		// attempt the counter is zeroed below.
		if (connectSkiped.getAndIncrement() < skip) { // 检查是否跳过
			return true;
		}
		connectSkip.incrementAndGet();
		connectSkiped.set(0);
		connectRandom = 0;
		return false;
	}

	/**
	 * Does nothing when connected beyond resetting the backoff. Otherwise it applies the backoff,
	 * then under clientLock rechecks the connection and tries sync then configured addresses.
	 * Failures are rethrown or logged as decided in the catch block.
	 */
	private void connect(boolean invokedByTimer) {
		try {
			ExchangeClient c = client;
			if (c == null || c.isConnected() == false) { // 重连
				if (logger.isInfoEnabled()) {
					logger.info("Reconnect to registry " + getUrl());
				}
				// The info log above is written on every disconnected tick, including skipped
				// ones.
				if (isSkip()) {
					return;
				}
				clientLock.lock();
				try {
					// Rechecked under the lock because another thread, such as a redirect task,
					// may have connected meanwhile.
					if (client == null || client.isConnected() == false) {
						if (!connectAddresses(syncRegistries)) {
							if (!connectUrls(configRegistries)) {
								if (client == null || client.isConnected() == false || login == false) {
									// The message depends on whether the last failure was a
									// rejected login.
									if (login) {
										throw new IllegalStateException("Can not connect to registry " + getUrl());
									} else {
										throw new IllegalStateException("Failed to login by username "
												+ getUrl().getUsername() + " to the registry" + getUrl().getAddress()
												+ " from the client " + getLocalAddress()
												+ ", please check login privilege firstly!");
									}
								}
							}
						}
					}
				} finally {
					clientLock.unlock();
				}
			} else { // 重置跳过计数
				resetSkip();
			}
		} catch (Throwable t) {
			// Rethrows only for a direct call with check=true and no cached registry data; timer
			// runs and other cases only log.
			if (!invokedByTimer && getUrl().getParameter(Constants.CHECK_KEY, false)
					&& getCacheProperties().size() <= 0) { // 抛出异常
				if (t instanceof RuntimeException) {
					throw (RuntimeException) t;
				}
				throw new RuntimeException(t.getMessage(), t);
			}
			// lastConnectStateCheckTime is reset in the finally block only while connected, so this
			// measures the time since the connection was last seen up. The default
			// shutdown_timeout is 900000 ms (15 minutes).
			if (System.currentTimeMillis() - lastConnectStateCheckTime > shutdown_timeout) { // 长时间未能连上
				// 重连失败
				logger.error(
						"",
						"Failed to connect to registry " + getRemoteAddress() + " from provider/consumer "
								+ getLocalAddress() + " use dubbo " + Version.getVersion() + ", cause: "
								+ t.getMessage(), t);
			} else { // 重连失败
				logger.warn(
						"Failed to connect to registry " + getRemoteAddress() + " from provider/consumer "
								+ getLocalAddress() + " use dubbo " + Version.getVersion() + ", cause: "
								+ t.getMessage(), t);
			}
		} finally {
			if (client != null && client.isConnected()) {
				lastConnectStateCheckTime = System.currentTimeMillis();
			}
		}
	}

	// 随机连接函数（优先级：从已拿到的注册中心中随机的选择一个注册中心，作为Client端初始连接的一方）
	private boolean connectUrls(List<URL> urls) {
		// Tries one URL at random, then the others in list order, skipping ones equal to the first
		// pick; stops at the first success. Null or empty gives false.
		if (urls != null && urls.size() != 0) {
			URL url = urls.get(random.nextInt(urls.size()));
			if (connectUrl(url)) { // 连接 随机选的
				return true;
			}
			if (urls.size() < 2) {
				return false;
			}
			for (URL u : urls) { // 循环连接 剩下的
				if (u.equals(url) == false && connectUrl(u)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	// 连接URL对应的地址
	private boolean connectUrl(URL url) {
		return connectAddress(url.getAddress());
	}

	// 选中地址进行连接
	private boolean connectAddresses(List<String> registries) {
		// Same strategy as connectUrls for host:port strings: random pick first, then the rest,
		// skipping equal strings.
		if (registries != null && registries.size() != 0) {
			// 连接 随机选的
			String address = registries.get(random.nextInt(registries.size()));
			if (connectAddress(address)) { // 连接成功
				return true;
			}
			if (registries.size() < 2) {
				return false;
			}
			// 都试一遍
			for (String registry : registries) {
				if (address.equals(registry) == false && connectAddress(registry)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	// 建立连接并登录
	private boolean connectAddress(String registry) {
		ExchangeClient c = null;
		try {
			if (logger.isInfoEnabled()) {
				logger.info("Try connect " + registry);
			}

			// Expects host:port; a missing colon or a bad port throws here and is caught below,
			// giving false.
			String[] registryAddress = registry.split("\\:");
			String registryHost = registryAddress[0];
			int registryPort = Integer.parseInt(registryAddress[1].trim());

			InetSocketAddress socketAddress = new InetSocketAddress(registryHost, registryPort);
			// Fails before opening any connection when the host cannot be resolved.
			if (socketAddress.isUnresolved()) {
				throw new RemotingException(null, socketAddress, "Unresolved socket address " + registry);
			}

			// 创建连接
			c = createClient(transport, registryHost, registryPort, registryClientInvokeHandler);
			// The old client is closed only after the new one is created, so a failing
			// createClient leaves it untouched.
			ExchangeChannel old = client;
			// 关闭旧的连接
			try {
				if (old != null) {
					if (old.isConnected()) {
						old.close(); // 关闭
					}
				}
			} catch (Throwable t) {
				logger.warn(
						"Failed to close old registry connection from old client" + old.getLocalAddress()
								+ " to old registry " + old.getRemoteAddress(), t);
			}
			// Must be set before the login send, because send reads the client field.
			client = c;
			// 进行登陆
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("username", username);
			params.put("password", password);
			params.put(Constants.APPLICATION_KEY, application);
			// 携带客户端版本号
			params.put(Constants.DUBBO_VERSION_KEY, Version.getVersion());
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("login", params);
			// A non-ok login reply sets login to false and makes send throw; the catch below then
			// closes c and returns false.
			send(map);
			// 更改登陆状态
			login = true;
			if (logger.isInfoEnabled()) {
				logger.info("Successful login by username " + username);
			}
			// 系列恢复操作
			recover();
		} catch (Exception t) {
			if (c != null) {
				try {
					c.close();
				} catch (Throwable t2) {
					logger.warn(
							"Failed to close temp registry connection from temp client" + c.getLocalAddress()
									+ " to temp registry " + c.getRemoteAddress(), t2);
				}
			}
			logger.warn(
					"Failed to connect to registry " + registry + " from provider/consumer " + getLocalAddress()
							+ " use dubbo " + Version.getVersion() + ", cause: " + t.getMessage(), t);
			return false;
		}
		return true;
	}

	private List<String> filterRegistries(List<String> registries) {
		if (registries == null || registries.isEmpty()) {
			return new ArrayList<String>(0);
		}
		List<String> result = new ArrayList<String>(registries.size());
		for (String registry : registries) {
			if (NetUtils.isValidAddress(registry) && result.contains(registry) == false) {
				result.add(registry);
			}
		}
		return result;
	}

	/**
	 * Uses the client's remote address even when it is disconnected; without a client it falls
	 * back to the first URL of getUrls, and null if there is none.
	 */
	private InetSocketAddress getRemoteInetSocketAddress() {
		ExchangeChannel c = client;
		if (c != null) {
			return c.getRemoteAddress();
		}
		List<URL> urls = getUrls();
		if (urls != null && urls.size() > 0) {
			URL url = urls.get(0);
			return url.toInetSocketAddress();
		}
		return null;
	}

	private void send(Map<String, Object> request) throws RemotingException {
		ExchangeChannel c = client;
		// Unlocked fast path; the state is read again under the lock before an exception is
		// chosen.
		if (c == null || c.isConnected() == false) {
			clientLock.lock();
			try {
				c = client;
				if (c == null || c.isConnected() == false) {
					// Login requests and ordinary requests after a good login raise
					// RemotingException; after a rejected login, IllegalStateException.
					if (request != null && request.containsKey("login")) {
						throw new RemotingException(null, getRemoteInetSocketAddress(),
								"Failed to login to not connected registry " + configRegistries);
					} else if (login) {
						throw new RemotingException(null, getRemoteInetSocketAddress(),
								"Failed to send request " + request + " to not connected registry " + configRegistries);
					} else {
						throw new IllegalStateException("Failed to login by username " + getUrl().getUsername()
								+ " to the registry" + getUrl().getAddress() + " from the client " + getLocalAddress()
								+ ", please check login privilege firstly!");
					}
				}
			} finally {
				clientLock.unlock();
			}
		}
		Map<String, Object> response;
		try {
			// 同步等待注册中心的响应
			response = (Map<String, Object>) c.request(request, timeout).get();
		} catch (RemotingException e) {
			throw e;
		} catch (Exception e) {
			throw new RemotingException(c, e.getMessage(), e);
		}
		// 处理返回内容
		handle(response);
		// 是否成功状态
		String status = (String) response.get("status");
		if ("ok".equalsIgnoreCase(status) == false) {
			if (request.containsKey("login")) {
				login = false; // 登陆错误
			}
			// 无效请求或登录失败时不再重试
			if ("invalid".equalsIgnoreCase(status) || request.containsKey("login")) {
				throw new SkipFailbackWrapperException(new IllegalStateException((String) response
						.get("message")));
			}
			throw new RemotingException(c, (String) response.get("message"));
		}
	}

	/**
	 * Each section has its own try block, so a malformed field is logged and the others are still
	 * processed.
	 */
	void handle(Map<String, Object> response) {
		if (response == null || response.size() == 0) {
			return;
		}
		// 获取服务端的版本号
		try {
			String dubbo = (String) response.get(Constants.DUBBO_VERSION_KEY);
			// An empty value keeps the previous version instead of switching back to the old
			// format.
			if (dubbo != null && dubbo.length() > 0) {
				this.registryVersion = dubbo;
			}
		} catch (Throwable e) {
			logger.warn(e.getMessage(), e);
		}

		// 处理服务变更通知
		try {
			Object notify = response.get("notify");
			// Notify data is either service key to identity-to-parameters maps, or a list of full
			// URL strings.
			if (notify instanceof Map) {
				onNotify((Map<String, Map<String, String>>) notify);
			} else if (notify instanceof List) {
				onNotify((List<String>) notify);
			}
		} catch (Throwable e) {
			logger.warn(e.getMessage(), e);
		}

		// 禁用指定Service
		try {
			List<String> forbid = (List<String>) response.get("forbid");
			if (forbid != null && forbid.size() > 0) {
				// revertForbid is given the subscribed URLs as context for the forbidden entries.
				onForbid(UrlUtils.revertForbid(forbid, getSubscribed().keySet()));
			}
		} catch (Throwable e) {
			logger.warn(e.getMessage(), e);
		}

		// 建立同步的注册中心连接
		try {
			List<String> sync = (List<String>) response.get("sync");
			if (sync != null && sync.size() > 0) {
				onSync(sync);
			}
		} catch (Throwable e) {
			logger.warn(e.getMessage(), e);
		}

		// 重定向注册中心
		try {
			String redirect = (String) response.get("redirect");
			if (redirect != null && redirect.length() > 0) {
				onRedirect(redirect);
			}
		} catch (Throwable e) {
			logger.warn(e.getMessage(), e);
		}

		// 有错误消息则应记录
		try {
			String message = (String) response.get("message");
			if (message != null && message.length() > 0) {
				logger.error("", message);
			}
		} catch (Throwable e) {
			logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * The logout and reconnect run on the scheduler pool, so the caller returns without waiting
	 * for them.
	 */
	private void onRedirect(final String registry) throws RemotingException {
		if (logger.isInfoEnabled()) {
			logger.info("Received redirect to " + registry + " event");
		}
		if (registry == null || registry.length() == 0) {
			return;
		}
		Runnable r = new Runnable() {

			public void run() {
				clientLock.lock();
				try {
					// 向注册中心发送 logout=redirect 的请求
					try {
						if (client != null) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("logout", "redirect");
							// The true flag waits until the message is sent.
							client.send(map, true);
						}
					} catch (Throwable t) {
						logger.warn("Failed to logout on redirect", t);
					}
					// 进行重新连接
					try {
						// connectAddress logs its own failures and returns false; if it fails, the
						// reconnect timer tries again later.
						connectAddress(registry);
					} catch (Exception e) {
						logger.warn("Failed to connect to registry " + getRemoteAddress()
								+ " from provider/consumer " + getLocalAddress() + " use dubbo "
								+ Version.getVersion() + ", cause: " + e.getMessage(), e);
					}
				} finally {
					clientLock.unlock();
				}
			}
		};
		scheduledExecutorService.execute(r);
	}

	/**
	 * Always stores the new lists. It changes connection only when the current client is on a
	 * configured address that is not in the sync list. resetSkip ensures connect(false) attempts
	 * at once, starting with the sync addresses.
	 */
	private void onSync(List<String> rs) {
		if (logger.isInfoEnabled()) {
			logger.info("Received sync registry addresses " + rs + " event");
		}
		if (rs == null || rs.isEmpty()) {
			return;
		}
		// 设置同步的注册中心并进行连接
		setSyncRegistry(rs);
		ExchangeClient c = client;
		// 如果同步的中心，与现在设置的不匹配，则更换之
		if (c != null && isConfigAddress(c) && !isSyncAddress(c, rs)) {
			resetSkip();
			c.close(); // 关闭
			connect(false);
		}
	}

	/**
	 * Compares the client's remote IP and port with each configured host after resolving it to an
	 * IP.
	 */
	private boolean isConfigAddress(ExchangeClient c) {
		InetSocketAddress address = c.getRemoteAddress();
		String host = address.getAddress().getHostAddress();
		int port = address.getPort();
		for (URL url : configRegistries) {
			if (host.equals(NetUtils.getIpByHost(url.getHost())) && port == url.getPort()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the literal ip:port text, so a sync entry given as a host name never matches.
	 */
	private boolean isSyncAddress(ExchangeClient c, List<String> rs) {
		InetSocketAddress address = c.getRemoteAddress();
		String ipAndPort = address.getAddress().getHostAddress() + ":" + address.getPort();
		for (String r : rs) {
			if (ipAndPort.equals(r)) {
				return true;
			}
		}
		return false;
	}

	private void setSyncRegistry(List<String> rs) {
		syncRegistries = filterRegistries(rs);
		List<URL> urls = new ArrayList<URL>();
		urls.addAll(configRegistries);
		List<String> registries = syncRegistries;
		for (String registry : registries) { // 拼接地址
			StringBuilder sb = new StringBuilder();
			if (username != null && username.length() > 0) {
				sb.append(username);
				if (password != null && password.length() > 0) {
					sb.append(":");
					sb.append(password);
				}
				sb.append("@");
			}
			URL url = URL.valueOf("remote://" + sb.toString() + registry);
			if (urls.contains(url) == false) {
				urls.add(url);
			}
		}
		allRegistries = urls;
	}

	/**
	 * First pass: each override entry with an empty value becomes an empty configurators URL for
	 * that service, so listeners learn that the override rules were cleared. It iterates a copy
	 * because it changes urlMap, which belongs to the caller. Then each service's entries become
	 * URLs, with the service key as path when none is given, and are notified one service at a
	 * time.
	 */
	private void onNotify(Map<String, Map<String, String>> services) {
		if (logger.isInfoEnabled()) {
			logger.info("Received notify services " + services + " change event");
		}
		if (services == null || services.size() == 0) {
			return;
		}
		for (Map.Entry<String, Map<String, String>> entry : services.entrySet()) {
			Map<String, String> urlMap = entry.getValue();
			for (Map.Entry<String, String> entry2 : new HashMap<String, String>(urlMap).entrySet()) {
				if (entry2.getKey().startsWith(Constants.OVERRIDE_PROTOCOL + "://")
						&& (entry2.getValue() == null || entry2.getValue().length() == 0)) {
					urlMap.remove(entry2.getKey());
					URL u = UrlUtils.getEmptyUrl(entry.getKey(), Constants.CONFIGURATORS_CATEGORY);
					urlMap.put(u.toIdentityString(), u.toParameterString());
				}
			}
		}
		services = UrlUtils.revertRegister(services);
		for (Map.Entry<String, Map<String, String>> entry : services.entrySet()) {
			Map<String, String> urlMap = entry.getValue();
			List<URL> urls = new ArrayList<URL>(urlMap.size());
			for (Map.Entry<String, String> entry2 : urlMap.entrySet()) {
				// Each entry is an identity string plus its query string, joined with '?'.
				URL u = URL.valueOf(entry2.getKey() + "?" + entry2.getValue());
				if (u.getPath() == null || u.getPath().length() == 0) {
					u = u.setPath(entry.getKey());
				}
				urls.add(u);
			}
			if (urls.size() > 0) {
				super.notify(urls);
			}
		}
	}

	/**
	 * Parses each string as a full URL and notifies them all in a single batch.
	 */
	private void onNotify(List<String> services) {
		if (logger.isInfoEnabled()) {
			logger.info("Received notify services " + services + " change event");
		}
		if (services == null || services.size() == 0) {
			return;
		}
		List<URL> urls = new ArrayList<URL>(services.size());
		for (String url : services) {
			urls.add(URL.valueOf(url));
		}
		if (urls.size() > 0) {
			super.notify(urls);
		}
	}

	/**
	 * Parses each entry as group/path:version; e.g. g/com.foo.Bar:1.0 gives group g, path
	 * com.foo.Bar, version 1.0. Each becomes an empty-protocol providers URL that is notified on
	 * its own. Because i > 0 is required, a leading '/' or ':' is not treated as a separator.
	 */
	private void onForbid(List<String> services) {
		if (logger.isInfoEnabled()) {
			logger.info("Received forbid services " + services + " event");
		}
		if (services == null || services.size() <= 0) {
			return;
		}
		for (String service : services) {
			String group = null;
			String version = null;
			String path = service;
			int i = path.indexOf("/");
			if (i > 0) {
				group = path.substring(0, i);
				path = path.substring(i + 1);
			}
			i = path.lastIndexOf(":");
			if (i > 0) {
				version = path.substring(i + 1);
				path = path.substring(0, i);
			}
			URL url = new URL(Constants.EMPTY_PROTOCOL, "0.0.0.0", 0, path, new String[]{
					Constants.CATEGORY_KEY, Constants.PROVIDERS_CATEGORY});
			if (group != null) {
				url = url.addParameter(Constants.GROUP_KEY, group);
			}
			if (version != null) {
				url = url.addParameter(Constants.VERSION_KEY, version);
			}
			super.notify(Arrays.asList(url));
		}
	}

	private boolean isOldRegistry() {
		String v = registryVersion;
		return v == null || v.length() == 0;
	}

	/**
	 * The old format carries only providers-category URLs (a missing category counts as providers)
	 * and drops the others silently. The check flag is true only when both URLs allow it, default
	 * true, and the URL is not in the failed set, so retries are sent with check=false.
	 */
	@Override
	protected void doRegister(URL url) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (isOldRegistry()) { // 老注册中心
			if (Constants.PROVIDERS_CATEGORY.equals(url.getParameter(Constants.CATEGORY_KEY,
					Constants.PROVIDERS_CATEGORY)) == false) {
				return;
			}
			Map<String, String> urls = new HashMap<String, String>();
			urls.put(url.toIdentityString(), url.toParameterString());
			Map<String, Map<String, String>> register = new HashMap<String, Map<String, String>>();
			register.put(url.getServiceKey(), urls);
			map.put(Constants.REGISTER_KEY, register);
		} else { // 新注册中心
			map.put(Constants.REGISTER_KEY, url.toFullString());
		}
		map.put(
				Constants.CHECK_KEY,
				getUrl().getParameter(Constants.CHECK_KEY, true)
						&& url.getParameter(Constants.CHECK_KEY, true)
						&& !getFailedRegistered().contains(url));
		try { // 发送发布请求
			send(map);
		} catch (RemotingException e) {
			throw new RpcException("Failed to send register " + url + " to registry " + getUrl().getAddress()
					+ ", cause: " + e.getMessage(), e);
		}
	}

	@Override
	protected void doUnregister(URL url) {
		// After destroy, nothing is sent.
		if (destroyed) {
			return;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		if (isOldRegistry()) { // 老注册中心
			if (Constants.PROVIDERS_CATEGORY.equals(url.getParameter(Constants.CATEGORY_KEY,
					Constants.PROVIDERS_CATEGORY)) == false) {
				return;
			}
			Set<String> urls = new HashSet<String>();
			urls.add(url.toIdentityString());
			Map<String, Set<String>> unregister = new HashMap<String, Set<String>>();
			unregister.put(url.getServiceKey(), urls);
			map.put(Constants.UNREGISTER, unregister);
		} else { // 新注册中心
			map.put(Constants.UNREGISTER, url.toFullString());
		}
		try { // 发送取消发布
			send(map);
		} catch (RemotingException e) {
			throw new RpcException("Failed to send unregister " + url + " to registry " + getUrl().getAddress()
					+ ", cause: " + e.getMessage(), e);
		}
	}

	/**
	 * With an old registry, provider-protocol URLs are not subscribed. The check flag defaults to
	 * false on the registry URL here, unlike in doRegister.
	 */
	@Override
	protected void doSubscribe(URL url, NotifyListener listener) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (isOldRegistry()) { // 老注册中心
			if (Constants.PROVIDER_PROTOCOL.equals(url.getProtocol())) {
				return;
			}
			Map<String, String> subscribe = new HashMap<String, String>();
			subscribe.put(url.getServiceKey(), url.toParameterString());
			map.put(Constants.SUBSCRIBE_KEY, subscribe);
		} else { // 新注册中心
			map.put(Constants.SUBSCRIBE_KEY, url.toFullString());
		}
		map.put(
				Constants.CHECK_KEY,
				getUrl().getParameter(Constants.CHECK_KEY, false)
						&& url.getParameter(Constants.CHECK_KEY, true)
						&& !getFailedSubscribed().containsKey(url));
		try { // 发送订阅
			send(map);
		} catch (RemotingException e) {
			throw new RpcException("Failed to send subscribe " + url + " to registry " + getUrl().getAddress()
					+ ", cause: " + e.getMessage(), e);
		}
	}

	@Override
	protected void doUnsubscribe(URL url, NotifyListener listener) {
		if (destroyed) {
			return;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		if (isOldRegistry()) { // 老注册中心
			// The old format names only the service key.
			Set<String> unsubscribe = new HashSet<String>();
			unsubscribe.add(url.getServiceKey());
			map.put(Constants.UNSUBSCRIBE, unsubscribe);
		} else { // 新注册中心
			map.put(Constants.UNSUBSCRIBE, url.toFullString());
		}
		try { // 发送取消订阅
			send(map);
		} catch (RemotingException e) {
			throw new RpcException("Failed to send unsubscribe " + url + " to registry " + getUrl().getAddress()
					+ ", cause: " + e.getMessage(), e);
		}
	}

	@Override
	public void destroy() {
		// doUnregister and doUnsubscribe return early once this is set, so any call reaching them
		// during or after super.destroy sends nothing.
		destroyed = true; // 最先设置
		super.destroy();
		cancelTask(); // 取消重连任务
		try {
			if (client != null) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("logout", "shutdown");
				client.send(map, true); // 发送 shutdown命令
				// Gives the server 100 ms to process the shutdown logout before the connection
				// closes.
				Thread.sleep(100); // 等待服务端处理完毕shutdown
				if (client.isConnected()) {
					client.close(); // 关闭客户端
				}
				client = null;
			}
		} catch (Throwable t) {
			logger.warn("Faile to close registry", t);
		}
		try {
			scheduledExecutorService.shutdown();
		} catch (Throwable e) {
		}
	}

	void cancelTask() {
		try {
			if (reconnectFuture != null && !reconnectFuture.isCancelled()) {
				// Passing true interrupts a reconnect run in progress.
				reconnectFuture.cancel(true);
			}
		} catch (Throwable t) {
			logger.warn("Failed to cancel reconnect timer", t);
		}
	}

	public String getTransport() {
		return transport;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getApplication() {
		return application;
	}

	List<URL> getConfigRegistries() {
		return configRegistries;
	}

	List<String> getSyncRegistries() {
		return syncRegistries;
	}

	public boolean isAvailable() {
		try {
			return client != null && client.isConnected();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Falls back to an unresolved loopback address with port 0 when there is no connected client,
	 * so log messages always have a value.
	 */
	public InetSocketAddress getLocalAddress() {
		ExchangeChannel c = client;
		try {
			if (c != null && c.isConnected()) {
				InetSocketAddress a = c.getLocalAddress();
				if (a != null) {
					return a;
				}
			}
		} catch (Throwable e) {
		}
		try {
			return InetSocketAddress.createUnresolved("127.0.0.1", 0);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Falls back to the socket address of the main configured URL when not connected.
	 */
	public InetSocketAddress getRemoteAddress() {
		ExchangeChannel c = client;
		try {
			if (c != null && c.isConnected()) {
				InetSocketAddress a = c.getRemoteAddress();
				if (a != null) {
					return a;
				}
			}
		} catch (Throwable e) {
		}
		return defaultRemoteAddress;
	}

	public List<URL> getUrls() {
		List<URL> urls = allRegistries;
		if (urls != null && urls.size() > 0) {
			return urls;
		}
		return configRegistries;
	}

	Future<?> getReconnectFuture() {
		return reconnectFuture;
	}

}

/*
 * Stand-in for the registry server that RemoteRegistry talks to, which cannot be had here: a small
 * working replacement on the loopback address 127.1, for tests and the example. Not part of the plug-in.
 */
package com.taobao.hsf2dubbo.stub;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.Version;
import com.alibaba.dubbo.common.utils.UrlUtils;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.ExchangeChannel;
import com.alibaba.dubbo.remoting.exchange.ExchangeServer;
import com.alibaba.dubbo.remoting.exchange.Exchangers;
import com.alibaba.dubbo.remoting.exchange.support.ExchangeHandlerAdapter;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Answers the Map requests of registry clients (login, register, unregister, subscribe,
 * unsubscribe, logout), keeps what each client registered and subscribed, and notifies each
 * subscriber of the full list of its matching providers: in the subscribe reply, and after every
 * change that touches it.
 */
public class RegistryServer {

    private final ExchangeServer server;

    private final Map<InetSocketAddress, List<URL>> registered = new HashMap<InetSocketAddress, List<URL>>();

    private final Map<InetSocketAddress, List<URL>> subscribed = new HashMap<InetSocketAddress, List<URL>>();

    private final Map<InetSocketAddress, ExchangeChannel> channels = new HashMap<InetSocketAddress, ExchangeChannel>();

    public RegistryServer(int port) throws RemotingException {
        // Dubbo takes 127.x.x.x for no address: a server binds 0.0.0.0 and a client connects to
        // the machine's own address instead. 127.1 is the same loopback address in a form that
        // Dubbo keeps: the server binds it, and clients reach it at 127.1:<port>.
        URL url = URL.valueOf("exchange://127.0.0.1:" + port + "?" + Constants.BIND_IP_KEY + "=127.1");
        server = Exchangers.bind(url, new ExchangeHandlerAdapter() {
            @Override
            public Object reply(ExchangeChannel channel, Object request) {
                return handle(channel, request);
            }

            @Override
            public void received(Channel channel, Object message) {
                handle((ExchangeChannel) channel, message);
            }
        });
    }

    public void close() {
        server.close();
    }

    private synchronized Map<String, Object> handle(ExchangeChannel channel, Object request) {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put(Constants.DUBBO_VERSION_KEY, Version.getVersion());
        InetSocketAddress client = channel.getRemoteAddress();
        try {
            Map<?, ?> map = (Map<?, ?>) request;
            if (map.containsKey("logout")) {
                subscribed.remove(client);
                channels.remove(client);
                List<URL> gone = registered.remove(client);
                changed(gone == null ? Collections.<URL>emptyList() : gone);
            } else if (map.containsKey(Constants.REGISTER)) {
                URL url = read(map, Constants.REGISTER);
                listOf(registered, client).add(url);
                changed(Collections.singletonList(url));
            } else if (map.containsKey(Constants.UNREGISTER)) {
                URL url = read(map, Constants.UNREGISTER);
                Iterator<URL> urls = listOf(registered, client).iterator();
                while (urls.hasNext()) {
                    URL u = urls.next();
                    if (u.getServiceKey().equals(url.getServiceKey()) && u.getAddress().equals(url.getAddress())) {
                        urls.remove();
                    }
                }
                changed(Collections.singletonList(url));
            } else if (map.containsKey(Constants.SUBSCRIBE)) {
                URL url = read(map, Constants.SUBSCRIBE);
                listOf(subscribed, client).add(url);
                channels.put(client, channel);
                response.put("notify", providers(url));
            } else if (map.containsKey(Constants.UNSUBSCRIBE)) {
                listOf(subscribed, client).remove(read(map, Constants.UNSUBSCRIBE));
            } else if (!map.containsKey("login")) {
                throw new IllegalArgumentException("unknown request");
            }
            response.put("status", "ok");
        } catch (RuntimeException e) {
            response.put("status", "invalid");
            response.put("message", "Can not read request " + request + ": " + e);
        }
        return response;
    }

    /**
     * The URL of a request, which must name a service.
     */
    private static URL read(Map<?, ?> request, String key) {
        URL url = URL.valueOf((String) request.get(key));
        if (url.getPath() == null || url.getPath().length() == 0) {
            throw new IllegalArgumentException("no service in " + url);
        }
        return url;
    }

    private static List<URL> listOf(Map<InetSocketAddress, List<URL>> map, InetSocketAddress client) {
        List<URL> list = map.get(client);
        if (list == null) {
            list = new ArrayList<URL>();
            map.put(client, list);
        }
        return list;
    }

    private List<String> providers(URL subscription) {
        List<String> result = new ArrayList<String>();
        for (List<URL> urls : registered.values()) {
            for (URL url : urls) {
                if (UrlUtils.isMatch(subscription, url)) {
                    result.add(url.toFullString());
                }
            }
        }
        if (result.isEmpty()) {
            result.add(UrlUtils.getEmptyUrl(subscription.getServiceKey(), Constants.PROVIDERS_CATEGORY).toFullString());
        }
        return result;
    }

    private void changed(Collection<URL> urls) {
        for (Map.Entry<InetSocketAddress, List<URL>> entry : subscribed.entrySet()) {
            for (URL subscription : entry.getValue()) {
                for (URL url : urls) {
                    if (UrlUtils.isMatch(subscription, url)) {
                        Map<String, Object> push = new HashMap<String, Object>();
                        push.put("notify", providers(subscription));
                        try {
                            channels.get(entry.getKey()).send(push);
                        } catch (RemotingException e) {
                            // the subscriber is gone; it gets the list again when it subscribes
                        }
                        break;
                    }
                }
            }
        }
    }
}

/*
 * Reports server health from the keys that ServerBindListener records: ERROR if any key is DOWN,
 * OK if all are UP, and WARN with no message when no bind has been recorded yet. The message lists
 * each key with its state and its client count.
 */
package com.alibaba.dubbo.rpc.protocol.dubbo.status;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.common.status.Status;
import com.alibaba.dubbo.common.status.StatusChecker;
import com.taobao.hsf.io.server.AbstractServer;

@Activate
public class ServerStatusChecker implements StatusChecker {

    @Override
    public Status check() {
        if (ServerBindListener.serverMap.isEmpty()) {
            return new Status(Status.Level.WARN);
        }
        Status.Level level = Status.Level.OK;
        StringBuilder buf = new StringBuilder();
        for (String serverString : ServerBindListener.serverMap.keySet()) {
            if (serverString.split(":")[2].equalsIgnoreCase("DOWN")) {
                level = Status.Level.ERROR;
                buf.append(serverString);
                buf.append(" DOWN");
            } else {
                buf.append(serverString);
                buf.append(" UP");
            }
            if (buf.length() > 0) {
                buf.append(",");
            }

            //统计client数量

            AbstractServer server = (AbstractServer) ServerBindListener.serverMap.get(serverString);
            buf.append("(clients:");
            buf.append(server.getClientStreamList().size());
            buf.append(")");

        }
        return new Status(level, buf.toString());
    }

}

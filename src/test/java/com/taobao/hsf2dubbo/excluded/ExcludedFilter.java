package com.taobao.hsf2dubbo.excluded;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * A filter in a package that the test dubbo_filter_disable lists: it must never run.
 */
public class ExcludedFilter implements Filter {
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        throw new AssertionError("an excluded filter ran");
    }
}

/*
 * Checks how DubboGenericServerFilter.onResponse rewrites a result. For a generic call on metadata
 * marked as using the Dubbo API, a POJO becomes a map, an exception becomes a GenericException,
 * and a failed conversion becomes a serialize error, while other calls keep their response. Each
 * case builds its own invocation and result and reads the HSFResponse afterwards.
 */
package com.taobao.hsf2dubbo;

import com.alibaba.dubbo.rpc.service.GenericException;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsf.domain.ResponseStatus;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.rpc.generic.GenericInvocationServerFilter;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DubboGenericServerFilterTest {

    static {
        // read once, when the filter class loads
        System.setProperty("hsf.generic.remove.null", "true");
    }

    /**
     * getNick returns null, so with hsf.generic.remove.null on, the nick key is left out of the
     * map.
     */
    public static class Person {
        public String getName() {
            return "n";
        }

        public String getNick() {
            return null;
        }
    }

    /**
     * Its getter throws, so the conversion to a map fails.
     */
    public static class Broken {
        public String getName() {
            throw new IllegalStateException("unreadable");
        }
    }

    /**
     * The generic flag is put only when generic is true. REMOVE_CLASS goes into the request props
     * as given, whether a string, a Boolean or null.
     */
    private static Invocation invocation(boolean generic, boolean dubboApiUsed, Object removeClass) {
        Invocation invocation = new Invocation();
        if (generic) {
            invocation.put(GenericInvocationServerFilter.IS_GENERIC_KEY, true);
        }
        ServiceMetadata metadata = new ServiceMetadata();
        metadata.setDubboApiUsed(dubboApiUsed);
        invocation.getServerInvocationContext().setMetadata(metadata);
        invocation.getHsfRequest().setRequestProps("REMOVE_CLASS", removeClass);
        return invocation;
    }

    private static HSFResponse respond(Invocation invocation, Object appResponse) {
        RPCResult result = new RPCResult();
        result.setAppResponse(appResponse);
        new DubboGenericServerFilter().onResponse(invocation, result);
        return result.getHsfResponse();
    }

    @Test
    public void pojoBecomesAGeneralizedMap() {
        // The string "true" keeps the class key; only Boolean.TRUE removes it, as the second call
        // shows.
        Map<?, ?> kept = (Map<?, ?>) respond(invocation(true, true, "true"), new Person()).getAppResponse();
        assertEquals(Person.class.getName(), kept.get("class"));
        assertEquals("n", kept.get("name"));
        assertFalse(kept.containsKey("nick"));

        Map<?, ?> removed = (Map<?, ?>) respond(invocation(true, true, Boolean.TRUE), new Person()).getAppResponse();
        assertFalse(removed.containsKey("class"));
        assertEquals("n", removed.get("name"));
    }

    @Test
    public void exceptionBecomesAGenericException() {
        // The GenericException keeps the original exception's class name.
        Object response = respond(invocation(true, true, null), new IllegalStateException("boom")).getAppResponse();
        assertTrue(response instanceof GenericException);
        assertEquals(IllegalStateException.class.getName(), ((GenericException) response).getExceptionClass());
    }

    @Test
    public void unconvertibleResultIsASerializeError() {
        Broken broken = new Broken();
        Invocation invocation = invocation(true, true, null);
        invocation.getHsfRequest().setTargetServiceUniqueName("com.foo.DemoService:1.0.0");
        invocation.getHsfRequest().setMethodName("find");
        HSFResponse response = respond(invocation, broken);
        // The unconvertible object is left as the response, and the error message names the call
        // as service#method.
        assertSame(broken, response.getAppResponse());
        assertEquals(ResponseStatus.SERVER_SERIALIZE_ERROR, response.getStatus());
        assertTrue(response.getErrorMsg().startsWith("failed to convert pojo to map when generic invoke com.foo.DemoService:1.0.0#find"));
        assertEquals("GENERIC_SERIALIZE", response.getErrorType());
    }

    @Test
    public void otherCallsPassUntouched() {
        Person person = new Person();
        // Neither a non-generic call nor metadata without the Dubbo API is converted; the same
        // Person instance comes back.
        assertSame(person, respond(invocation(false, true, null), person).getAppResponse());
        assertSame(person, respond(invocation(true, false, null), person).getAppResponse());
    }
}

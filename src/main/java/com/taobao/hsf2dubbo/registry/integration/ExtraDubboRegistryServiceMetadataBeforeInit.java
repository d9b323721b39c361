/*
 * Just before a service's metadata is initialized, adds a DubboRegistry to its registries when the
 * addExtraDubboRegistry attachment is true. An absent or false flag changes nothing. A registry
 * that is already a DubboRegistry, a subclass included, prevents a second one from being added.
 */
package com.taobao.hsf2dubbo.registry.integration;

import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.model.metadata.ServiceMetadataBeforeInit;
import com.taobao.hsf.registry.Registry;

public class ExtraDubboRegistryServiceMetadataBeforeInit implements ServiceMetadataBeforeInit {

    @Override
    public void beforeInit(ServiceMetadata serviceMetadata) {
        Boolean flag = (Boolean) serviceMetadata.getAttachment(DubboRegistry.ADD_DUBBO_REGISTRY_FLAG);
        if(flag == null || !flag){
            return ;
        }
        boolean exist = false;
        for( Registry registry: serviceMetadata.getRegistries()) {
            if(registry instanceof DubboRegistry){
                exist = true;
                break;
            }
        }
        if(!exist)
        {
            serviceMetadata.getRegistries().add(new DubboRegistry());
        }
    }

}

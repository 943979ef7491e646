/* Stand-in for the host platform's ServiceFactory: gives the in-process implementation of a host service interface (MetadataService). */
package kd.bos.service;

import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.MetadataServiceImpl;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        if (type == MetadataService.class) {
            return type.cast(new MetadataServiceImpl());
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}

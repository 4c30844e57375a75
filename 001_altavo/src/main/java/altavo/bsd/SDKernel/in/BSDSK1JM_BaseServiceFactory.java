/*
 * Abstract contract for listing service names and creating a service by name.
 */
package altavo.bsd.SDKernel.in;

public abstract class BSDSK1JM_BaseServiceFactory {
	public abstract BSDSK1JM_BaseService getServiceInstance(String serviceName);
	public abstract String[] enumerateServices();
}

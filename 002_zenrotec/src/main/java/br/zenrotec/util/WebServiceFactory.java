/*
 * Builds JAX-WS client proxies for an interface annotated with @WebService. The shorter
 * createService overloads fill in a null port name and no logging, then delegate to the full
 * overload. The full overload first probes the WSDL URL with a 15-second connect timeout, then
 * creates the Service and port from the annotation's namespace. It sets request-context timeouts
 * and a gzip Accept-Encoding header. When smartHandler is true, it appends a handler that prints
 * every inbound and outbound SOAP message and fault to standard output.
 */
package br.zenrotec.util;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

public class WebServiceFactory {
    
    public static <T> T createService(Class<T> serviceClass, String serviceName, String wsdlULR, WebServiceFeature ... features) throws WebServiceException {
        return createService(serviceClass, serviceName, wsdlULR, null, features);
    }
    
    public static <T> T createService(Class<T> serviceClass, String serviceName, String wsdlUrl, String portName, WebServiceFeature ... features) throws WebServiceException {
        return createService(serviceClass, serviceName, wsdlUrl, portName, false, features);
    }
    
    public static <T> T createService(Class<T> serviceClass, String serviceName, String wsdlUrl, String portName, boolean smartHandler, WebServiceFeature ... features) throws WebServiceException {
        // serviceClass must carry @WebService; without it getAnnotation returns null and the next
        // line throws.
        WebService webServiceAnnotation = serviceClass.getAnnotation(WebService.class);
        String targetNamespace = webServiceAnnotation.targetNamespace();

        try {
            URL wsdlUrl_ = new URL(wsdlUrl);
            
            // verifica se o WSDL esta acessivel antes de criar o servico
            URLConnection connection = null;
            try {
                // Opening a connection before Service.create turns an unreachable WSDL into a
                // WebServiceException within 15000 ms instead of leaving the failure to
                // Service.create.
                connection = wsdlUrl_.openConnection();
                connection.setConnectTimeout(15000);
                connection.connect();
            }
            catch (Exception ex) {
                throw new WebServiceException(ex);
            }
            finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
            
            Service service = Service.create(wsdlUrl_, new QName(targetNamespace, serviceName));
            if (portName == null) {
                // A missing port name defaults to the service name plus "Port", so service
                // "Cadastro" uses port "CadastroPort".
                portName = String.format("%sPort", serviceName);
            }

            // The two timeouts set next are in milliseconds: 60000 for connecting and 180000 for
            // the request.
            T port = service.getPort(new QName(targetNamespace, portName), serviceClass);

            ((BindingProvider) port).getRequestContext().put("com.sun.xml.internal.ws.connect.timeout", 60000);
            ((BindingProvider) port).getRequestContext().put("com.sun.xml.internal.ws.request.timeout", 180000);
            
            if (smartHandler) {
                setHandler((BindingProvider) port);
            }
            
            // The headers map is stored under HTTP_REQUEST_HEADERS so every call through this port
            // sends Accept-Encoding: gzip.
            Map<String, List<String>> headers = new HashMap();
            headers.put("Accept-Encoding", Collections.singletonList("gzip"));
            ((BindingProvider) port).getRequestContext().put(MessageContext.HTTP_REQUEST_HEADERS, headers);
            
            return port;
        } catch (MalformedURLException ex) {
            throw new WebServiceException(ex);
        }
    }
    
    private static void setHandler(BindingProvider port) {
        Binding binding = port.getBinding();
        // The chain is read, appended to and set back, because changes to a handler chain take
        // effect only through setHandlerChain.
        List<Handler> handelerChain = (List<Handler>) binding.getHandlerChain();
        
        handelerChain.add(new SOAPHandlerImpl());
        binding.setHandlerChain(handelerChain);
    }
    
    private static class SOAPHandlerImpl implements SOAPHandler<SOAPMessageContext> {
        private final PrintStream OUT = System.out;
        
        public SOAPHandlerImpl() { }
        
        @Override
        public boolean handleMessage(SOAPMessageContext context) {
            logToSystemOut(context);
            // Returning true lets message processing continue after logging.
            return true;
        }
        
        @Override
        public Set<QName> getHeaders() {
            // An empty header set means the handler claims no SOAP headers.
            return Collections.EMPTY_SET;
        }

        @Override
        public boolean handleFault(SOAPMessageContext context) {
            logToSystemOut(context);
            return true;
        }

        @Override
        public void close(MessageContext context) { }
        
        private void logToSystemOut(SOAPMessageContext context) {
            // MESSAGE_OUTBOUND_PROPERTY is true for requests this client sends and false for
            // responses and faults it receives. It is unboxed directly, so the property must be
            // present.
            Boolean isOutboundMessage = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

            if (isOutboundMessage) {
                OUT.println("\nOutbound message:");
            } else {
                OUT.println("\nInbound message:");
            }

            SOAPMessage message = context.getMessage();
            try {
                // Writes the whole SOAP envelope; write errors are printed rather than thrown, so
                // logging never stops the call.
                message.writeTo(OUT);
                OUT.println("");
            } catch (IOException ex) {
                OUT.println("Exception in handler: " + ex);
            } catch (SOAPException ex) {
                OUT.println("Exception in handler: " + ex);
            }
        }
    }
}

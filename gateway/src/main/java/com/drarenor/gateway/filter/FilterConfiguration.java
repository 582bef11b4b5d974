/*
 * Wires the gateway's servlet filters into Spring Boot, with one nested configuration per profile,
 * and each registration pairs a filter with URL patterns and an order number. Requests to
 * /restful/service, /restful/standard and /eai each pass through their own locate chain, which
 * leaves attributes on the request. They then pass through the anonymous, token and, under CAC,
 * the CAC filters that read those attributes. The order constants are all that ties these chains
 * together, so changing one can put a filter ahead of the attributes it needs.
 */
package com.drarenor.gateway.filter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Registers the servlet filters for each active profile. A lower order runs earlier, so each
 * locate filter runs after the filter that sets the attributes it reads.
 */
@Configuration
public class FilterConfiguration {
	private static final int STANDARD_HEADER_FILTER_ORDER = Integer.MIN_VALUE;
	/**
	 * Service chain: URL rule (0), then header locate (1), then method locate (2). Method locate
	 * reads the DWHeader, moduleName and serviceName attributes.
	 */
	private static final int SERVICE_URL_RULE_FILTER_ORDER = 0;
	private static final int DWHEADER_LOCATE_FILTER_ORDER = 1;
    private static final int DWMETHOD_LOCATE_FILTER_ORDER = 2;
    /**
     * Standard chain: URL rule (100), then restful method locate (101).
     */
    private static final int RESTFUL_URL_RULE_FILTER_ORDER = 100;
    /**
     * The restful locate filter reads the path and moduleName attributes it expects from an
     * earlier filter, so its order must stay above the URL rule filter's 100.
     */
    private static final int DWRESTFULMETHOD_LOCATE_FILTER_ORDER = 101;
    /**
     * On /eai the health check (200) runs before method locate (201), so headerless probes never
     * reach the lookup.
     */
    private static final int EAI_HEALTH_CHECK_FILTER_ORDER = 200;
    private static final int DWEAISERVICEMETHOD_LOCATE_FILTER_ORDER = 201;
    /**
     * The anonymous, token and CAC filters run after every locate filter, so DWMethod and the
     * other attributes are already set when they run.
     */
    private static final int ALLOW_ANONYMOUS_FILTER_ORDER = 100000;
    /**
     * Derived from the base so the last four follow in fixed steps: 100001 token, 100002 CAC and
     * 100003 standardization. Moving the base moves all of them together.
     */
    private static final int TOKEN_FILTER_ORDER = ALLOW_ANONYMOUS_FILTER_ORDER + 1;
	private static final int CAC_FILTER_ORDER = ALLOW_ANONYMOUS_FILTER_ORDER + 2;
    private static final int REQUEST_STANDARDIZATION_FILTER_ORDER = ALLOW_ANONYMOUS_FILTER_ORDER + 3;
    
    @Configuration
    @Profile("EAI")
    static class EaiConfiguration {
    	/**
    	 * The context is injected so the registration methods can fetch the bean instances Spring
    	 * built rather than creating new ones.
    	 */
    	@Autowired
        private ApplicationContext context;
    	
    	@Bean
		public FilterRegistrationBean<EaiHealthCheckFilter> eaiHealthCheckFilter() {
			// The health check filter is created with new and is not a Spring bean. It works as is
			// because its code has no injected fields.
			FilterRegistrationBean<EaiHealthCheckFilter> registration = new FilterRegistrationBean<>();
	        registration.setFilter(new EaiHealthCheckFilter());
	        registration.addUrlPatterns("/eai");
	        registration.setOrder(EAI_HEALTH_CHECK_FILTER_ORDER);
	        return registration;
		}
    	
        @Bean
        public DWEaiServiceMethodLocateFilter dwEaiMethodLocateFilterBean() {
            return new DWEaiServiceMethodLocateFilter();
        }
        
        @Bean
        public FilterRegistrationBean<DWEaiServiceMethodLocateFilter> dwEaiMethodLocateFilter() {
            FilterRegistrationBean<DWEaiServiceMethodLocateFilter> registration = new FilterRegistrationBean<>();
            // getBean returns that same managed instance. Because a registration bean wraps it,
            // Spring Boot does not also register the filter bean on its own for every URL.
            registration.setFilter(context.getBean(DWEaiServiceMethodLocateFilter.class));
            registration.addUrlPatterns("/eai");
            registration.setOrder(DWEAISERVICEMETHOD_LOCATE_FILTER_ORDER);
            return registration;
        }
        
        @Bean
        public DWEaiCallbackMethodLocateFilter dwEaiCallbackMethodLocateFilterBean() {
            // Declared as a bean like the service locate filter, so the callback registration
            // below can fetch the managed instance.
            return new DWEaiCallbackMethodLocateFilter();
        }
        
        @Bean
        public FilterRegistrationBean<DWEaiCallbackMethodLocateFilter> dwEaiCallbackMethodLocateFilter() {
            FilterRegistrationBean<DWEaiCallbackMethodLocateFilter> registration = new FilterRegistrationBean<>();
            registration.setFilter(context.getBean(DWEaiCallbackMethodLocateFilter.class));
            // "/eai" is an exact-match pattern, so the health check and service locate filters do
            // not run on /eai/callback. This filter reusing order 201 therefore does not collide
            // with them.
            registration.addUrlPatterns("/eai/callback");
            registration.setOrder(DWEAISERVICEMETHOD_LOCATE_FILTER_ORDER);
            return registration;
        }
    }
    
    @Configuration
    @Profile("RestfulStandard")
    static class RestfulStandardConfiguration {
    	@Autowired
        private ApplicationContext context;
    	
    	@Bean
		public FilterRegistrationBean<RestfulUrlRuleFilter> restfulUrlRuleFilter() {
			FilterRegistrationBean<RestfulUrlRuleFilter> registration = new FilterRegistrationBean<>();
	        // RestfulUrlRuleFilter is built with new, outside Spring, so no @Autowired field on it
	        // would be injected.
	        registration.setFilter(new RestfulUrlRuleFilter());
	        registration.addUrlPatterns("/restful/standard/*");
	        registration.setOrder(RESTFUL_URL_RULE_FILTER_ORDER);
	        return registration;
		}
    	
        @Bean
        public DWRestfulMethodLocateFilter dwRestfulMethodLocateFilterBean() {
            return new DWRestfulMethodLocateFilter();
        }
        
        @Bean
        public FilterRegistrationBean<DWRestfulMethodLocateFilter> dwRestfulMethodLocateFilter() {
            FilterRegistrationBean<DWRestfulMethodLocateFilter> registration = new FilterRegistrationBean<>();
            // Uses the managed bean so that DWRestfulMethodLocateFilter gets its containerContext
            // injected. A plain new instance would leave that field null, and the method lookup
            // would fail on the first request.
            registration.setFilter(context.getBean(DWRestfulMethodLocateFilter.class));
            registration.addUrlPatterns("/restful/standard/*");
            registration.setOrder(DWRESTFULMETHOD_LOCATE_FILTER_ORDER);
            return registration;
        }
    }
    
    @Configuration
    @Profile("RestfulService")
    static class RestfulServiceConfiguration {
    	@Autowired
        private ApplicationContext context;
    	
    	@Bean
    	public FilterRegistrationBean<ServiceUrlRuleFilter> serviceUrlRuleFilter() {
    		FilterRegistrationBean<ServiceUrlRuleFilter> registration = new FilterRegistrationBean<>();
    		registration.setFilter(new ServiceUrlRuleFilter());
    		registration.addUrlPatterns("/restful/service/*");
    		registration.setOrder(SERVICE_URL_RULE_FILTER_ORDER);
    		return registration;
    	}
    	
    	@Bean
        public DWHeaderLocateFilter dwHeaderLocateFilterBean() {
            return new DWHeaderLocateFilter();
        }

        @Bean
        public FilterRegistrationBean<DWHeaderLocateFilter> dwHeaderLocateFilter() {
            FilterRegistrationBean<DWHeaderLocateFilter> registration = new FilterRegistrationBean<>();
            registration.setFilter(context.getBean(DWHeaderLocateFilter.class));
            registration.addUrlPatterns("/restful/service/*");
            registration.setOrder(DWHEADER_LOCATE_FILTER_ORDER);
            return registration;
        }

        @Bean
        public DWMethodLocateFilter dwMethodLocateFilterBean() {
            return new DWMethodLocateFilter();
        }
        
        @Bean
        public FilterRegistrationBean<DWMethodLocateFilter> dwMethodLocateFilter() {
            FilterRegistrationBean<DWMethodLocateFilter> registration = new FilterRegistrationBean<>();
            // DWMethodLocateFilter's containerContext field is @Autowired, so only this managed
            // instance can resolve methods.
            registration.setFilter(context.getBean(DWMethodLocateFilter.class));
            registration.addUrlPatterns("/restful/service/*");
            registration.setOrder(DWMETHOD_LOCATE_FILTER_ORDER);
            return registration;
        }
        
        @Bean
        public FilterRegistrationBean<RequestStandardizationFilter> requestStandardizationFilter() {
            FilterRegistrationBean<RequestStandardizationFilter> registration = new FilterRegistrationBean<>();
            // Created with new at order 100003. It is reached only when the locate filter found a
            // method and continued the chain, because an unknown method ends the request with 400
            // before this point.
            registration.setFilter(new RequestStandardizationFilter());
            registration.addUrlPatterns("/restful/service/*");
            registration.setOrder(REQUEST_STANDARDIZATION_FILTER_ORDER);
            return registration;
        }
    }
    
    /**
     * Active under any of the three profiles. Patterns belonging to an inactive profile simply
     * match requests that no locate filter handles.
     */
    @Configuration
    @Profile({"RestfulService", "RestfulStandard", "EAI"})
    static class TokenConfiguration {
    	@Autowired
        private ApplicationContext context;
    	// The same four patterns are given to every filter in this class. "/eai" and
    	// "/eai/callback" are exact paths, while the two restful patterns match any subpath.
    	private String[] urlPatterns = {"/restful/service/*", "/restful/standard/*", "/eai", "/eai/callback"};
    	
    	@Bean
        public AllowAnonymousFilter allowAnonymousFilterBean() {
            return new AllowAnonymousFilter();
        }
    	
    	@Bean
        public FilterRegistrationBean<AllowAnonymousFilter> allowAnonymousFilter() {
            FilterRegistrationBean<AllowAnonymousFilter> registration = new FilterRegistrationBean<>();
            registration.setFilter(context.getBean(AllowAnonymousFilter.class));
            registration.addUrlPatterns(urlPatterns);
            // At 100000 this runs after every locate filter in all three chains, whose orders stop
            // at 201.
            registration.setOrder(ALLOW_ANONYMOUS_FILTER_ORDER);
            return registration;
        }

        @Bean
        public TokenFilter restfulTokenFilterBean() {
            return new TokenFilter();
        }

        @Bean
        public FilterRegistrationBean<TokenFilter> restfulTokenFilter() {
            FilterRegistrationBean<TokenFilter> registration = new FilterRegistrationBean<>();
            registration.setFilter(context.getBean(TokenFilter.class));
            registration.addUrlPatterns(urlPatterns);
            registration.setOrder(TOKEN_FILTER_ORDER);
            return registration;
        }
        
        // Registered only when the CAC profile is active as well as one of the enclosing profiles.
        @Bean
        @Profile("CAC")
        public CacFilter restfulCacFilterBean() {
            return new CacFilter();
        }

        @Bean
        @Profile("CAC")
        public FilterRegistrationBean<CacFilter> restfulCacFilter() {
            FilterRegistrationBean<CacFilter> registration = new FilterRegistrationBean<>();
            // The CAC bean exists only under the CAC profile, and this registration carries the
            // same profile, so getBean is never called when the bean is absent.
            registration.setFilter(context.getBean(CacFilter.class));
            registration.addUrlPatterns(urlPatterns);
            registration.setOrder(CAC_FILTER_ORDER);
            return registration;
        }
    }

    @Configuration
    @Profile({"RestfulService", "RestfulStandard", "EAI"})
    static class StandardOutputConfiguration {
        @Bean
        public FilterRegistrationBean<StandardHeaderFilter> standardHeaderFilter() {
            FilterRegistrationBean<StandardHeaderFilter> registration = new FilterRegistrationBean<>();
            registration.setFilter(new StandardHeaderFilter());
            registration.addUrlPatterns("/restful/*");
            registration.setOrder(STANDARD_HEADER_FILTER_ORDER);
            return registration;
        }
    }
    
    /**
     * No profile, so the exception handler bean is always registered.
     */
    @Configuration
    static class ExceptionConfiguration {
    	/**
    	 * Returned as a plain bean with no FilterRegistrationBean, so no URL pattern or order is
    	 * set for it here.
    	 */
    	@Bean
    	public ExceptionFilter exceptionFilter() {
    		return new ExceptionFilter();
    	}
    }
}

;; Relays every request to a target: clojure.main example/proxy.clj PORT TARGET-URL
;; The namespace names the package of ProxyServlet$ff19274a, so proxy below uses that class.
(ns puppetlabs.trapperkeeper.services.webserver.jetty9-core
  (:import (org.eclipse.jetty.proxy ProxyServlet)
           (org.eclipse.jetty.server Server)
           (org.eclipse.jetty.servlet ServletContextHandler ServletHolder)
           (javax.servlet.http HttpServletRequest)))

(let [[port target] *command-line-args*
      servlet (proxy [ProxyServlet] []
                (rewriteTarget [^HttpServletRequest request]
                  (str target (.getRequestURI request)
                       (some->> (.getQueryString request) (str "?")))))
      context (ServletContextHandler.)
      server (Server. (Integer/parseInt port))]
  (.addServlet context (ServletHolder. servlet) "/*")
  (.setHandler server context)
  (.start server)
  (.join server))

<%@ page contentType="text/html; charset=UTF-8" import="java.util.Stack, es.solmevo.frmk.control.apilamiento.Q70GestorDeApilamiento" %>
<% Stack pila = (Stack)session.getAttribute(Q70GestorDeApilamiento.PILA_DIALOGO_KEY); %>
<html>
<body>
<p>Contexto: <%= String.valueOf(session.getAttribute("contexto")).replace("&", "&amp;").replace("<", "&lt;") %></p>
<p>Pila: <%= null == pila ? 0 : pila.size() %></p>
</body>
</html>

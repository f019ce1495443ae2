-- Tabla de los apilamientos remotos del gestor de apilamiento (Oracle); su nombre es "table" en apilamiento.xml
CREATE TABLE Q70_APILAMIENTO
(
	HASH VARCHAR2(64) NOT NULL,
	NBR_ATRIBUTO VARCHAR2(255) NOT NULL,
	RETPATH VARCHAR2(2000),
	TIMESTAMP DATE,
	CTXOOPAP BLOB
);

CREATE TABLE apps (codigo TEXT PRIMARY KEY, app_padre TEXT, nombre TEXT, descripcion TEXT, latitud REAL, longitud REAL, categorias TEXT, categorias_flash TEXT);
CREATE TABLE articulos (articulo INTEGER PRIMARY KEY, titulo TEXT, descripcion TEXT, categoria INTEGER, latitud REAL, longitud REAL, codigo_app TEXT, codigo_app_padre TEXT, visible INTEGER DEFAULT 0, ruta TEXT);
CREATE TABLE favoritos (articulo INTEGER PRIMARY KEY);
CREATE TABLE categorias (id INTEGER PRIMARY KEY, padre INTEGER, nombre TEXT);
CREATE TABLE tags (tag_id INTEGER, id_articulo INTEGER, nombre TEXT, defecto INTEGER DEFAULT 0);
CREATE TABLE rutas (articulo INTEGER, orden INTEGER, latitud REAL, longitud REAL);
INSERT INTO apps VALUES
('0',NULL,'Guadalajara','Guía de la provincia de Guadalajara: monumentos, museos y rutas.',40.6333,-3.1667,'2,3,4','2,3'),
('12','0','Sigüenza','Ciudad medieval con catedral y castillo.',41.0686,-2.6431,'2,5','2,5'),
('40','0','Pastrana','Villa ducal de la Alcarria.',40.4186,-2.9236,'3,6','6');
INSERT INTO categorias VALUES
(1,0,'Guía'),(2,1,'Monumentos'),(3,1,'Museos'),(4,1,'Rutas'),(5,1,'Castillos'),(6,1,'Conventos');
INSERT INTO articulos VALUES
(1,'Palacio del Infantado','Palacio gótico de los Mendoza, con su patio de los Leones.',2,40.6369,-3.1681,NULL,NULL,0,NULL),
(2,'Museo de Guadalajara','Museo provincial en el palacio.',3,40.6367,-3.1678,NULL,NULL,0,NULL),
(3,'Ruta de los palacios','Paseo por el casco histórico.',4,40.6349,-3.1655,NULL,NULL,0,'Del Infantado a la Concatedral, unos 2 km.'),
(4,'Concatedral de Santa María','Templo mudéjar del siglo XIV.',2,40.6349,-3.1640,NULL,NULL,0,NULL),
(5,'Sigüenza','Guía de Sigüenza.',2,41.0686,-2.6431,'12',NULL,0,NULL),
(6,'Pastrana','Guía de Pastrana.',2,40.4186,-2.9236,'40',NULL,0,NULL),
(7,'Catedral de Sigüenza','Catedral fortaleza. <a href="guiaguadalajara:Catedral:www.example.org/catedral">Más información</a>',2,41.0683,-2.6436,NULL,'12',0,NULL),
(8,'Castillo de Sigüenza','Castillo de los obispos, hoy parador.',5,41.0655,-2.6405,NULL,'12',0,NULL),
(9,'Museo de Tapices','Tapices flamencos del siglo XV en la Colegiata.',3,40.4183,-2.9222,NULL,'40',0,NULL),
(10,'Convento del Carmen','Convento fundado por santa Teresa.',6,40.4235,-2.9160,NULL,'40',0,NULL);
INSERT INTO rutas VALUES
(3,1,40.6369,-3.1681),(3,2,40.6358,-3.1662),(3,3,40.6349,-3.1640),(3,4,40.6333,-3.1625);
INSERT INTO tags VALUES
(13,0,'Municipios',1),(14,0,'Comarcas',0),(13,7,'Municipios',0),(13,9,'Municipios',0),(14,8,'Comarcas',0);

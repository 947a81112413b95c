-- SPConsulta_Disp_Movil_Autorizado(mac, OUT autorizado BIT): the first row fills the OUT parameter.
SELECT EXISTS (SELECT 1 FROM DispositivosAutorizados WHERE UPPER(Mac) = UPPER(?1)) AS Autorizado

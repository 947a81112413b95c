-- SSO_Estados_CbmVisor
SELECT IdEstado, Estado FROM Estados ORDER BY IdEstado

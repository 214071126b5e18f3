package com.ixsaria.apscout

/**
 * Contenido de remediación de una auditoría (fix + verificación).
 * Los textos vienen del catálogo (guides.json).
 */
class Guide(
    val id: String,
    val title: String,
    val cat: String,
    val audits: List<String>,     // ids de auditoría que enlazan aquí
    val why: String,
    val unifi: List<String>,      // pasos UniFi Network
    val meraki: List<String>,     // pasos Cisco Meraki
    val verify: List<String>,     // cómo confirmar que quedó resuelto
    val test: String,
)

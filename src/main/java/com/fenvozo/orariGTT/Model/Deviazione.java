/*
 * Holds one route deviation as stored by Realm: the route's short name, its start and expected
 * end, direction, description and reason, all kept as plain strings. Objects are filled either by
 * Realm through the empty constructor or by the six-argument constructor, and are only read
 * afterwards, since the class has no setters.
 */
package com.fenvozo.orariGTT.Model;

import io.realm.RealmModel;

public class Deviazione implements RealmModel {
    // Attributes
    private String routeShortName;
    private String inizio;
    private String finePresunta;
    private String direzione;
    private String descrizione;
    private String motivo;

    // Constructors
    // Realm creates the objects it reads through this no-argument constructor.
    public Deviazione() {
    }

    /**
     * Arguments are stored as given, with no checks, so any of them may be null.
     */
    public Deviazione(String routeShortName, String inizio, String finePresunta, String direzione, String descrizione, String motivo) {
        this.routeShortName = routeShortName;
        this.inizio = inizio;
        this.finePresunta = finePresunta;
        this.direzione = direzione;
        this.descrizione = descrizione;
        this.motivo = motivo;
    }

    // Getters
    public String getDescrizione() {
        return descrizione;
    }

    public String getDirezione() {
        return direzione;
    }

    public String getFinePresunta() {
        return finePresunta;
    }

    public String getInizio() {
        return inizio;
    }

    public String getMotivo() {
        return motivo;
    }

    public String getRouteShortName() {
        return routeShortName;
    }
}

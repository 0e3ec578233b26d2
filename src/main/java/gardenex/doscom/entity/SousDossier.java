/*
 * JPA entity for a row of the sous_dossier table, linked to one Dossier through the parent_id
 * column. Besides the plain accessors, getNumeroChrono reads the running number at the end of the
 * code. For example, "2501-001-A-002" gives 2.
 */
package gardenex.doscom.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

@Entity
@Table(name="sous_dossier")
public class SousDossier implements Serializable{
	/**
	 * The database assigns the identity on insert, so this stays null until the entity is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	/**
	 * Many sub-folders can point to the same Dossier. The foreign key lives in this table's
	 * parent_id column.
	 */
	@ManyToOne
	@JoinColumn(name = "parent_id")
	private Dossier parent;

	@Column(nullable=false, name="code",length=50)
	private String code;
	
	@Column(nullable=true, name="type",length=50)
	private String type;
	
	@Column(nullable=true, name="etat",length=50)
	private String etat;
	
	public Long getId() {
		return this.id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
	public Dossier getParent() {
		return parent;
	}
	public void setParent(Dossier parent) {
		this.parent = parent;
	}
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public String getEtat() {
		return etat;
	}
	public void setEtat(String etat) {
		this.etat = etat;
	}

	/**
	 * The number is the text after the last hyphen: "2501-001-B-001" gives "001", which parses to
	 * 1. Without a hyphen, lastIndexOf gives -1, so the whole code is parsed. Any non-digit text
	 * in that part throws NumberFormatException.
	 */
	public int getNumeroChrono(){
		return Integer.parseInt(code.substring(code.lastIndexOf("-") + 1));
	}
}

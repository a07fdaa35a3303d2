/*
 * Mutable data holder for a user's id, nome, foto, pontos, fichas, pp and three boolean flags;
 * each getter and setter reads or writes its field directly, with no checks on nulls or ranges.
 */
package valbevan;

public class User {

  private String id;
  private String nome;
  private String foto;
  private int pontos;
  private int fichas;
  /**
   * Defaults to 999 for objects built with the no-argument constructor; the full constructor
   * overwrites it with its argument.
   */
  private int pp = 999;
  /**
   * All three flags start false; only subs can be set by the full constructor, so photo and cphoto
   * change only through their setters.
   */
  private boolean subs = false;
  private boolean photo = false;
  private boolean cphoto = false;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getNome() {
    return nome;
  }

  public void setNome(String nome) {
    this.nome = nome;
  }

  public String getFoto() {
    return foto;
  }

  public void setFoto(String foto) {
    this.foto = foto;
  }

  public int getPontos() {
    return pontos;
  }

  public void setPontos(int pontos) {
    this.pontos = pontos;
  }

  public int getPp() {
    return pp;
  }

  public void setPp(int pp) {
    this.pp = pp;
  }

  public int getFichas() {
    return fichas;
  }

  public void setFichas(int fichas) {
    this.fichas = fichas;
  }

  /**
   * Leaves id, nome and foto null, pontos and fichas zero, and pp at 999.
   */
  public User() {
    super();
  }

  public boolean isSubs() {
    return subs;
  }

  public void setSubs(boolean subs) {
    this.subs = subs;
  }

  /**
   * Parameter order is not field order: pp comes fifth and fichas sixth, so swapping these two int
   * arguments compiles but stores wrong values.
   */
  public User(String id, String nome, String foto, int pontos, int pp, int fichas,
      boolean subs) {
    super();
    this.pp = pp;
    this.id = id;
    this.nome = nome;
    this.foto = foto;
    this.pontos = pontos;
    this.fichas = fichas;
    this.subs = subs;
  }

  public boolean isPhoto() {
    return photo;
  }

  public void setPhoto(boolean photo) {
    this.photo = photo;
  }

  public boolean isCphoto() {
    return cphoto;
  }

  public void setCphoto(boolean cphoto) {
    this.cphoto = cphoto;
  }
}

package unnamed;

final class ScorePoint
{
  int id;
  String name;
  String text;
  int points;
  boolean visible;
  Icon icon;

  public ScorePoint(int id, String name, String text, int value, boolean visible)
  {
    this.id = id;
    this.name = name;
    this.text = text;
    // Integer division truncates toward zero, so a value of 250 gives 2 points, and any value from
    // -99 to 99 gives 0, which is then reported.
    points = (value / 100);
    if (points <= 0) System.out.println("POINT [" + id + "] is " + "Zero!");
    this.visible = visible;
  }
}

/**
 * One entry of the hall of fame.
 */
public final class HighScore
{
	public String name;
	public int score;

	public void set(String name, int score)
	{
		this.name = name;
		this.score = score;
	}
}

interface Balance
{
	 // enemy health, by strength (1 normal, 2 tough)
	 int[] MAX_HEALTH = new int[]{0, 100, 200};
}
